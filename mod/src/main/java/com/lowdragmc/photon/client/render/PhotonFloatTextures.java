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
}
