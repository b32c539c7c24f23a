package com.lowdragmc.photon.client.light;

/**
 * How lights that cast shadows find what blocks them (config {@code lightShadowMode}).
 */
public enum ShadowMode {
    /** No shadows. */
    OFF,
    /** Traced through the blocks around each light, uploaded as voxel pages; a visibility pass runs first. */
    VOXEL,
    /** Traced through the frame's depth only. */
    SCREEN
}
