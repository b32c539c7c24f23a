// Stand-in for a render target: a colour and a depth texture of one size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView color, depth;
    public final int width, height;

    public RenderTarget(String label, int width, int height) {
        this.width = width;
        this.height = height;
        int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_COPY_DST;
        var device = RenderSystem.getDevice();
        color = device.createTextureView(device.createTexture(() -> label + " colour", usage, GpuFormat.RGBA8, width, height, 1, 1));
        // A depth texture is always created here, whereas the real target creates one only when it
        // is asked to use depth.
        depth = device.createTextureView(device.createTexture(() -> label + " depth", usage, GpuFormat.DEPTH32, width, height, 1, 1));
    }

    public GpuTextureView getColorTextureView() { return color; }

    public GpuTextureView getDepthTextureView() { return depth; }
}
