package com.lowdragmc.photon.client.render;

/**
 * One-stop preload of the Photon-owned passes that build GPU resources on first draw.
 */
public final class PhotonFramePasses {
    private PhotonFramePasses() {}

    /**
     * Preloads the three always-run passes.
     */
    public static void preload() {
        PhotonBloom.preload();
        PhotonFXLayer.preload();
        StackedDistortion.preload();
    }
}
