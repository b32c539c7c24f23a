package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import javax.annotation.Nullable;

public final class PhotonTextureCopy implements AutoCloseable {
    /** Readable by effect shaders, a copy destination and a render target. */
    private static final int USAGE = GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_RENDER_ATTACHMENT;

    private final String label;
    @Nullable
    private GpuTexture texture;
    @Nullable
    private GpuTextureView view;
    private int width;
    private int height;
    @Nullable
    private GpuFormat format;
    private boolean warnedUncopyable;

    public PhotonTextureCopy(String label) {
        this.label = label;
    }

    /**
     * A sampleable, copy-destination texture matching {@code source}, reallocated only when the size or format
     * changes.
     */
    public GpuTextureView ensureLike(GpuTexture source) {
        int w = source.getWidth(0);
        int h = source.getHeight(0);
        if (texture == null || w != width || h != height || source.getFormat() != format) {
            close();
            width = w;
            height = h;
            format = source.getFormat();
            GpuDevice device = RenderSystem.getDevice();
            texture = device.createTexture(() -> label, USAGE, format, w, h, 1, 1);
            view = device.createTextureView(texture);
        }
        return view;
    }

    /**
     * A full copy of {@code source}, or {@code null} when the target can be neither copied nor sampled. A device copy
     * is used when the source allows it; otherwise a sampleable color target is copied with a fullscreen pass.
     */
    @Nullable
    public GpuTextureView copyOf(GpuTextureView source) {
        var from = source.texture();
        if ((from.usage() & GpuTexture.USAGE_COPY_SRC) != 0) {
            var to = ensureLike(from);
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(from, texture, 0, 0, 0, 0, 0, width, height);
            return to;
        }
        if (!from.getFormat().hasDepthAspect() && (from.usage() & GpuTexture.USAGE_TEXTURE_BINDING) != 0) {
            var to = ensureLike(from);
            PhotonFullscreenPass.copy(label, source, to, null);
            return to;
        }
        // No copy and no sampling is possible
        close();
        if (!warnedUncopyable) {
            warnedUncopyable = true;
            Photon.LOGGER.warn("{}: the target being drawn into ({}) can neither be copied nor sampled — effects reading it get nothing this frame", label, from.getLabel());
        }
        return null;
    }

    @Nullable
    public GpuTextureView view() {
        return view;
    }

    @Override
    public void close() {
        if (view != null) view.close();
        if (texture != null) texture.close();
        view = null;
        texture = null;
        format = null;
    }
}
