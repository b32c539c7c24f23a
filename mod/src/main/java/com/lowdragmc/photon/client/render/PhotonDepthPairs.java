package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Colour views for render passes with a depth attachment. A backend keys its framebuffers by the attachments' GL
 * names, and GL hands a closed texture's name to the next new one; a pass pairing a colour view with a depth
 * texture that took such a name could find the framebuffer of the closed texture. Each depth texture gets a colour
 * view of its own, made for it, so the pair is always new to the backend.
 */
public final class PhotonDepthPairs {

    private static final Map<GpuTexture, Map<GpuTexture, GpuTextureView>> BY_COLOR = new IdentityHashMap<>();

    private PhotonDepthPairs() {}

    /** The colour view to attach beside this depth view: one made for this colour and depth texture pair. */
    public static GpuTextureView color(GpuTextureView color, GpuTextureView depth) {
        RenderSystem.assertOnRenderThread();
        evictClosed();
        return BY_COLOR.computeIfAbsent(color.texture(), c -> new IdentityHashMap<>())
                .computeIfAbsent(depth.texture(), d -> RenderSystem.getDevice().createTextureView(color.texture()));
    }

    /** Views whose colour or depth texture was closed are closed and forgotten. */
    private static void evictClosed() {
        var colors = BY_COLOR.entrySet().iterator();
        while (colors.hasNext()) {
            var entry = colors.next();
            var depths = entry.getValue().entrySet().iterator();
            while (depths.hasNext()) {
                var pair = depths.next();
                if (entry.getKey().isClosed() || pair.getKey().isClosed()) {
                    pair.getValue().close();
                    depths.remove();
                }
            }
            if (entry.getValue().isEmpty()) colors.remove();
        }
    }
}
