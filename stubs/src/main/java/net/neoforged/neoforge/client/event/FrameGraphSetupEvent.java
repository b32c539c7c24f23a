// Stand-in for the loader's frame-graph setup event: fired on the game bus as each frame's level render is set up,
// with the view (model-view) matrix and the camera's state.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.state.CameraRenderState;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class FrameGraphSetupEvent extends Event {
    private final Matrix4f modelViewMatrix;
    private final CameraRenderState cameraState;

    public FrameGraphSetupEvent(Matrix4f modelViewMatrix, CameraRenderState cameraState) {
        this.modelViewMatrix = modelViewMatrix;
        this.cameraState = cameraState;
    }

    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public CameraRenderState getCameraState() { return cameraState; }
}
