package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;

/**
 * The targets Photon's draws go to now: the world's main target, or a pushed one.
 */
public final class PhotonRenderOutput {
    private record Target(GpuTextureView color, @Nullable GpuTextureView depth) {}

    private static final ArrayDeque<Target> TARGETS = new ArrayDeque<>();

    private PhotonRenderOutput() {}

    /** Ends an output; closing pops it. */
    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /** The current output colour; null outside an output. */
    @Nullable
    public static GpuTextureView color() {
        var target = TARGETS.peek();
        return target == null ? null : target.color();
    }

    @Nullable
    public static GpuTextureView depth() {
        var target = TARGETS.peek();
        return target == null ? null : target.depth();
    }

    /** The game's main target as the output. */
    public static Scope world() {
        var target = Minecraft.getInstance().getMainRenderTarget();
        return push(target.getColorTextureView(), target.getDepthTextureView());
    }

    public static Scope push(GpuTextureView color, @Nullable GpuTextureView depth) {
        var target = new Target(color, depth);
        TARGETS.push(target);
        return () -> TARGETS.remove(target);
    }
}
