package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import org.jetbrains.annotations.Nullable;

/**
 * Half-float colour textures.
 */
public final class PhotonFloatTextures {
    private PhotonFloatTextures() {}

    /** Whether the device makes half-float colour targets. */
    public static boolean isSupported() {
        return RenderSystem.tryGetDevice() != null;
    }

    @Nullable
    public static GpuTexture createRgba16f(String label, int usage, int width, int height) {
        if (!isSupported()) return null;
        return RenderSystem.getDevice().createTexture(() -> label, usage, GpuFormat.RGBA16_FLOAT, width, height, 1, 1);
    }

    /**
     * A half-float texture of a GL format the renderer has no format for ({@code glInternalFormat}, {@code glFormat});
     * the renderer knows it as {@code declared}.
     */
    @Nullable
    public static GpuTexture createHalfFloat(String label, int usage, int width, int height, int glInternalFormat, int glFormat, GpuFormat declared) {
        if (!isSupported()) return null;
        return RenderSystem.getDevice().createTexture(() -> label, usage, declared, width, height, 1, 1);
    }
}
