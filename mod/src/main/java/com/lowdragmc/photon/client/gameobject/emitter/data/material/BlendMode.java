/*
 * Stores whether blending is on, plus separate source and destination factors for colour and
 * alpha. `function()` turns them into a pipeline BlendFunction, or null when blending is off.
 * Preset rows hold the common factor sets, and `create()` copies one into a new BlendMode. The
 * field defaults match the TRANSLUCENT preset.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import lombok.Getter;
import lombok.Setter;
import org.jetbrains.annotations.Nullable;

/**
 * How a material's colour meets the frame: off (replace), or a colour and an alpha blend.
 */
@Getter
@Setter
public class BlendMode implements IPersistedSerializable {
    /** The usual blends. */
    public enum Preset {
        /**
         * Blending is off here, so `function()` returns null and these factors are never used.
         */
        OPAQUE(false, SourceFactor.ONE, DestFactor.ZERO, SourceFactor.ONE, DestFactor.ZERO),
        TRANSLUCENT(true, SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA),
        /**
         * Colour ends up as the source colour times source alpha plus the existing colour, so
         * overlapping draws add up toward brighter.
         */
        ADDITIVE(true, SourceFactor.SRC_ALPHA, DestFactor.ONE, SourceFactor.ONE, DestFactor.ONE),
        PREMULTIPLIED(true, SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA),
        /**
         * Colour becomes the source colour times the destination colour, while alpha keeps the
         * destination's alpha, since 0 times source plus 1 times destination leaves it.
         */
        MULTIPLY(true, SourceFactor.DST_COLOR, DestFactor.ZERO, SourceFactor.ZERO, DestFactor.ONE);

        private final boolean enableBlend;
        private final SourceFactor srcColor, srcAlpha;
        private final DestFactor dstColor, dstAlpha;

        /**
         * Parameters come as colour source, colour destination, alpha source, alpha destination,
         * which is the order the rows above are written in.
         */
        Preset(boolean enableBlend, SourceFactor srcColor, DestFactor dstColor, SourceFactor srcAlpha, DestFactor dstAlpha) {
            this.enableBlend = enableBlend;
            this.srcColor = srcColor;
            this.dstColor = dstColor;
            this.srcAlpha = srcAlpha;
            this.dstAlpha = dstAlpha;
        }

        public BlendMode create() {
            var mode = new BlendMode();
            mode.enableBlend = enableBlend;
            mode.srcColorFactor = srcColor;
            mode.dstColorFactor = dstColor;
            mode.srcAlphaFactor = srcAlpha;
            mode.dstAlphaFactor = dstAlpha;
            return mode;
        }
    }

    @Persisted
    private boolean enableBlend = true;
    @Persisted
    private SourceFactor srcColorFactor = SourceFactor.SRC_ALPHA;
    @Persisted
    private DestFactor dstColorFactor = DestFactor.ONE_MINUS_SRC_ALPHA;
    @Persisted
    private SourceFactor srcAlphaFactor = SourceFactor.ONE;
    @Persisted
    private DestFactor dstAlphaFactor = DestFactor.ONE_MINUS_SRC_ALPHA;

    /** The pipeline's blend; null when blending is off. */
    @Nullable
    public BlendFunction function() {
        // Arguments follow the BlendFunction order of colour source, colour destination, alpha
        // source, alpha destination, and a new function is built on each call.
        return enableBlend ? new BlendFunction(srcColorFactor, dstColorFactor, srcAlphaFactor, dstAlphaFactor) : null;
    }
}
