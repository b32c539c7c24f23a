package com.lowdragmc.photon.client;

import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import net.minecraft.client.Camera;

import java.util.function.Consumer;

/**
 * Photon's particle drawing outside the level's frame.
 */
public final class PhotonParticleManager {
    private static boolean editorSceneRendering;

    private PhotonParticleManager() {}

    /** Whether an editor scene is being drawn now. */
    public static boolean isEditorSceneRendering() {
        return editorSceneRendering;
    }

    /** Draws an editor scene's effects into the frame as the level's frame draws the world's: bake, then the stages. */
    public static void renderEditorScene(Camera camera, Consumer<PhotonWorldRenderState.Baking> effects) {
        editorSceneRendering = true;
        try {
            PhotonWorldRenderState.afterOpaque(camera, 0, effects);
            PhotonWorldRenderState.afterLevel();
        } finally {
            editorSceneRendering = false;
        }
    }
}
