package com.lowdragmc.photon.client.gameobject.particle;

/**
 * A simulated particle as settings see it.
 */
public interface IParticle {
    /** The normalised age. */
    float getT();

    /** A random in [0, 1) drawn once per key for this particle. */
    float getMemRandom(String key);
}
