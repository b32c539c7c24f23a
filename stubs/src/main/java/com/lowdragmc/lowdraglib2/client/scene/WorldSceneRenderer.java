// Stand-in for the maker library's world scene renderer: the scene camera, orbiting a point it looks at (it draws
// nothing here).
package com.lowdragmc.lowdraglib2.client.scene;

import org.joml.Vector3f;

public class WorldSceneRenderer {
    private final Vector3f lookAt = new Vector3f();
    private final Vector3f eyePos = new Vector3f(0, 0, 10);

    /** Puts the eye on a sphere of the radius round the point: yaw about y, pitch up from the horizon (radians). */
    public void setCameraLookAt(Vector3f lookAt, double radius, double yaw, double pitch) {
        this.lookAt.set(lookAt);
        float horizontal = (float) (radius * Math.cos(pitch));
        eyePos.set(lookAt).add((float) (horizontal * Math.cos(yaw)), (float) (radius * Math.sin(pitch)), (float) (horizontal * Math.sin(yaw)));
    }

    public Vector3f getEyePos() { return new Vector3f(eyePos); }

    public Vector3f getLookAt() { return new Vector3f(lookAt); }
}
