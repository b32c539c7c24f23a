package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

/**
 * Whole-texture copies between targets of the same size.
 */
public final class PhotonFramebufferBlit {
    private PhotonFramebufferBlit() {}

    public static void color(GpuTexture source, GpuTexture target, int width, int height) {
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(source, target, 0, 0, 0, 0, 0, width, height);
    }

    /** The texture's GL name (the renderer here has the GL backend only). */
    public static int glId(GpuTexture texture) {
        return texture.glId();
    }

    public static void depth(GpuTexture source, GpuTexture target, int width, int height) {
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(source, target, 0, 0, 0, 0, 0, width, height);
    }
}
