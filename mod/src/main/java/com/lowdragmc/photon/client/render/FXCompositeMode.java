package com.lowdragmc.photon.client.render;

/**
 * How a renderer's draws reach the frame.
 */
public enum FXCompositeMode {
    /** In place, at its layer's stage. */
    VANILLA,
    /** Into the effects layer, composited late, where its blend allows. */
    LATE
}
