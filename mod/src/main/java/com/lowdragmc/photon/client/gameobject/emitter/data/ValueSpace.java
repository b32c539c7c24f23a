package com.lowdragmc.photon.client.gameobject.emitter.data;

/**
 * The frame a value is taken in: the emitter's, or the world's.
 */
public enum ValueSpace { Local, World }
