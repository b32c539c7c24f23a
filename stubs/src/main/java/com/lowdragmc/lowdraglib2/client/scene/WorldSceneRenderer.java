// Stand-in for the maker library's world scene renderer: the camera of a scene widget, orbiting a point.
package com.lowdragmc.lowdraglib2.client.scene;

import org.joml.Vector3f;

public class WorldSceneRenderer {
    private final Vector3f lookAt = new Vector3f();
    private final Vector3f eyePos = new Vector3f(0, 0, 10);

    /**
     * Puts the camera on a sphere around the point: {@code radius} away, at the yaw (around the vertical, radians)
     * and pitch (above the horizon, radians).
     */
    public void setCameraLookAt(Vector3f lookAt, double radius, double yaw, double pitch) {
        this.lookAt.set(lookAt);
        double horizontal = radius * Math.cos(pitch);
        eyePos.set((float) (lookAt.x + horizontal * Math.cos(yaw)), (float) (lookAt.y + radius * Math.sin(pitch)),
                (float) (lookAt.z + horizontal * Math.sin(yaw)));
    }

    public Vector3f getEyePos() { return eyePos; }
}
