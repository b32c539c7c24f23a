package com.lowdragmc.photon.client;

/**
 * Photon's particle drawing outside the level's frame.
 */
public final class PhotonParticleManager {
    private PhotonParticleManager() {}

    /** Whether an editor scene is being drawn now; the editor's scene view is not in the build, so never. */
    public static boolean isEditorSceneRendering() {
        return false;
    }
}
