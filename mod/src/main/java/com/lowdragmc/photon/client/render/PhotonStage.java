package com.lowdragmc.photon.client.render;

/**
 * Where in the level's frame a group of effect draws runs.
 */
public enum PhotonStage {
    /** Right after the opaque terrain and entities, before anything translucent. */
    AFTER_OPAQUE_FEATURES,
    /** After the whole level, particles and weather included. */
    LAST,
    /** Into the effects layer, which is composited onto the frame once the level is drawn. */
    DEFERRED
}
