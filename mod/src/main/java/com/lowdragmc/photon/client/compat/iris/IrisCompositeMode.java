package com.lowdragmc.photon.client.compat.iris;

/**
 * Where effects are composited under a shader pack.
 */
public enum IrisCompositeMode {
    /** Onto the frame the pack has finished. */
    AFTER_PACK
}
