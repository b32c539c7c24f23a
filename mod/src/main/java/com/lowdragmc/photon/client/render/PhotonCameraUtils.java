package com.lowdragmc.photon.client.render;

import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * The level view's camera matrices.
 */
public final class PhotonCameraUtils {
    /** The game's default field of view and clip planes. */
    private static final float FOV_DEGREES = 70, NEAR = 0.05f, FAR = Minecraft.VIEW_DISTANCE * 16 * 4;

    private PhotonCameraUtils() {}

    /** The level's projection: perspective over the window's aspect. */
    public static Matrix4fc levelProjection() {
        var window = Minecraft.getInstance().getWindow();
        return new Matrix4f().perspective((float) Math.toRadians(FOV_DEGREES), (float) window.getWidth() / window.getHeight(), NEAR, FAR);
    }
}
