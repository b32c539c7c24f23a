package com.lowdragmc.photon.gui.editor.view.scene;

/**
 * The editor's scene view, as far as the effect objects' editor drawing reads it.
 */
public class SceneView {
    private final boolean shapeVisible = true;

    /** Whether object shapes (colliders, emitter shapes) are drawn in the scene. */
    public boolean isShapeVisible() {
        return shapeVisible;
    }

    /** The scene editor inside the view, handed to the objects' editor draw hooks. */
    public static class ParticleSceneEditor {
        private final SceneView sceneView;

        public ParticleSceneEditor(SceneView sceneView) {
            this.sceneView = sceneView;
        }

        public SceneView sceneView() {
            return sceneView;
        }
    }
}
