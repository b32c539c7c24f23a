// Stand-in for the maker library's world scene renderer: its camera (nothing is drawn here).
package com.lowdragmc.lowdraglib2.client.scene;

import org.joml.Vector3f;

public class WorldSceneRenderer {
    private final Vector3f eye = new Vector3f(0, 0, -10), lookAt = new Vector3f();

    /** Puts the camera {@code radius} from {@code lookAt}, turned {@code yaw} about the vertical and {@code pitch} up (radians). */
    public void setCameraLookAt(Vector3f lookAt, double radius, double yaw, double pitch) {
        this.lookAt.set(lookAt);
        double horizontal = radius * Math.cos(pitch);
        eye.set((float) (lookAt.x + horizontal * Math.cos(yaw)), (float) (lookAt.y + radius * Math.sin(pitch)), (float) (lookAt.z + horizontal * Math.sin(yaw)));
    }

    public Vector3f getEyePos() {
        return new Vector3f(eye);
    }
}
