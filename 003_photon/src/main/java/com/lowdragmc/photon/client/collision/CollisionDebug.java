package com.lowdragmc.photon.client.collision;

/**
 * Global toggle for the collision pipeline's debug output. Off by default.
 */
public final class CollisionDebug {

    public static volatile boolean enabled = false;

    private CollisionDebug() {}
}
