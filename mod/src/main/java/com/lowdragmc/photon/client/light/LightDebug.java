package com.lowdragmc.photon.client.light;

/**
 * Debug switches of the dynamic lights.
 */
public final class LightDebug {
    /** Mark each light of the frame where it is (drawn by the light pass). */
    public static boolean markers;

    private LightDebug() {}
}
