package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.textures.GpuTextureView;

import javax.annotation.Nullable;

/**
 * Holds a {@link PhotonFXLayer} so that its composite onto the current output
 * color can run later instead of immediately. Parking replaces any layer that
 * is still pending.
 */
public final class PhotonDeferredLayer {
    @Nullable
    private static PhotonFXLayer parked;

    public static void park(PhotonFXLayer layer) {
        parked = layer;
    }

    public static boolean isPending() {
        return parked != null;
    }

    public static void compositePending() {
        var layer = parked;
        parked = null;
        if (layer == null) return;
        var color = PhotonRenderOutput.color();
        if (color == null) return;
        layer.compositeTo(color, false);
    }

    public static void discardPending() {
        parked = null;
    }

    private PhotonDeferredLayer() {}
}
