package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import org.jetbrains.annotations.Nullable;

/**
 * The blends of a group drawn into the effects layer. While a group accumulates, its colour blends as the
 * material says (into the cleared layer that gives premultiplied colour), and its alpha keeps the coverage the
 * layer's composite needs: over-style blends cover what is behind, additive ones add light and cover nothing.
 */
public final class PremultipliedBlendPlan {
    private static boolean accumulating;

    private PremultipliedBlendPlan() {}

    /** Whether draws being baked now go into the effects layer. */
    public static boolean accumulating() {
        return accumulating;
    }

    public static void setAccumulating(boolean accumulating) {
        PremultipliedBlendPlan.accumulating = accumulating;
    }

    /** Whether a blend can be drawn into the layer and composited later: its result must not read the frame's colour. */
    public static boolean isLayerable(@Nullable BlendFunction blend) {
        if (blend == null) return false;
        return (blend.destColor() == DestFactor.ONE || blend.destColor() == DestFactor.ONE_MINUS_SRC_ALPHA)
                && blend.sourceColor() != SourceFactor.DST_COLOR && blend.sourceColor() != SourceFactor.ONE_MINUS_DST_COLOR;
    }

    /** The blend a draw uses: its own in place, its layer form while the group accumulates. */
    @Nullable
    public static BlendFunction plan(@Nullable BlendFunction blend) {
        if (!accumulating || !isLayerable(blend)) return blend;
        return blend.destColor() == DestFactor.ONE
                ? new BlendFunction(blend.sourceColor(), blend.destColor(), SourceFactor.ZERO, DestFactor.ONE)
                : new BlendFunction(blend.sourceColor(), blend.destColor(), SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA);
    }
}
