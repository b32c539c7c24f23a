/*
 * Owns one render-target texture and its view for a light stage. The texture is allocated on
 * demand and reallocated when the requested size changes or, for targets matched to a source, when
 * the source format changes. Kind decides how the texture is made: a half-float RGBA texture, a
 * single-channel half-float texture, or one in the same format as a given source. copyOf allocates
 * like ensureLike and then blits the source in. If a size failed to allocate, later requests at
 * that same size return null without retrying.
 */
package com.lowdragmc.photon.client.light;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.render.PhotonFloatTextures;
import com.lowdragmc.photon.client.render.PhotonFramebufferBlit;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL30C;

final class LightTarget {
    enum Kind { RGBA16F, R16F, COPY_OF_SOURCE }

    private static final int USAGE = GpuTexture.USAGE_RENDER_ATTACHMENT
            | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST;
    private final String label;
    private final Kind kind;
    @Nullable
    private GpuTexture texture;
    @Nullable
    private GpuTextureView view;
    @Nullable
    private GpuFormat format;
    // Packed width/height of the last allocation that failed, so it isn't retried every frame
    private long failedSize = -1;

    LightTarget(String label, Kind kind) {
        this.label = label;
        this.kind = kind;
    }

    @Nullable
    GpuTextureView ensure(int width, int height) {
        return ensure(width, height, null);
    }

    @Nullable
    private GpuTextureView ensure(int width, int height, @Nullable GpuFormat sourceFormat) {
        // Zero or negative sizes are clamped to 1, so such a request still gets a valid 1-pixel
        // texture.
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (texture != null && texture.getWidth(0) == width && texture.getHeight(0) == height
                && (sourceFormat == null || sourceFormat == format)) {
            return view;
        }
        // The release comes before the failure check, so a skipped size leaves the target empty
        // and view() returns null.
        release();
        // Width goes in the high 32 bits and height in the low ones, so 1920x1080 packs to
        // 1920·2^32 + 1080. Only the most recent failed size is skipped.
        long size = (long) width << 32 | height;
        if (size == failedSize) {
            return null;
        }
        GpuDevice device = RenderSystem.getDevice();
        texture = switch (kind) {
            case RGBA16F -> PhotonFloatTextures.createRgba16f(label, USAGE, width, height);
            case R16F -> PhotonFloatTextures.createHalfFloat(label, USAGE, width, height,
                    GL30C.GL_R16F, GL30C.GL_RED, GpuFormat.RGBA8);
            case COPY_OF_SOURCE -> device.createTexture(() -> label, USAGE,
                    sourceFormat == null ? GpuFormat.RGBA8 : sourceFormat, width, height, 1, 1);
        };
        if (texture == null) {
            failedSize = size;
            Photon.LOGGER.error("Photon could not allocate {} ({}x{}): dynamic lights are off", label, width, height);
            return null;
        }
        failedSize = -1;
        format = sourceFormat;
        view = device.createTextureView(texture);
        return view;
    }

    @Nullable
    GpuTextureView ensureLike(GpuTextureView source) {
        var from = source.texture();
        return ensure(from.getWidth(0), from.getHeight(0), from.getFormat());
    }

    @Nullable
    GpuTextureView copyOf(GpuTextureView source) {
        var from = source.texture();
        int width = from.getWidth(0);
        int height = from.getHeight(0);
        var to = ensure(width, height, from.getFormat());
        if (to == null) {
            return null;
        }
        // Depth formats go through the depth blit and all other formats through the colour blit;
        // both copy the source's full level-0 size.
        if (from.getFormat().hasDepthAspect()) {
            PhotonFramebufferBlit.depth(from, to.texture(), width, height);
        } else {
            PhotonFramebufferBlit.color(from, to.texture(), width, height);
        }
        return to;
    }

    /**
     * Does nothing until a texture exists.
     */
    void clear(int argb) {
        if (texture != null) {
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(texture, argb);
        }
    }

    @Nullable
    GpuTextureView view() {
        return view;
    }

    void release() {
        if (view != null) {
            view.close();
        }
        if (texture != null) {
            texture.close();
        }
        view = null;
        texture = null;
        format = null;
    }
}
