package com.lowdragmc.photon.client.gameobject.particle;

/**
 * How a particle's age maps to its normalised time: once to the end, looping, or back and forth.
 */
public final class ParticleLifetime {
    public enum Mode { Once, Loop, PingPong }

    private ParticleLifetime() {}

    /** The normalised time in [0, 1] of an age. */
    public static float t(Mode mode, float age, float lifetime) {
        if (lifetime <= 0) return 1;
        float x = age / lifetime;
        return switch (mode) {
            case Once -> Math.min(1, x);
            case Loop -> x - (float) Math.floor(x);
            case PingPong -> {
                float m = x % 2;
                yield m <= 1 ? m : 2 - m;
            }
        };
    }

    /** Only a once-through particle dies of age. */
    public static boolean expired(Mode mode, float age, float lifetime) {
        return mode == Mode.Once && age >= lifetime;
    }
}
