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

    /**
     * Whether a particle that was {@code previousAge} old and is {@code age} now dies. A lifetime of 0 or
     * less is infinite: such a particle ends with its effect, once its emitter winds down. Only a
     * once-through particle dies of age; a looping or ping-pong one, while its emitter winds down, dies
     * at the end of the cycle it is in (a lifetime for a loop, up and back down for a ping-pong).
     */
    public static boolean expired(Mode mode, float previousAge, float age, float lifetime, boolean windingDown) {
        if (lifetime <= 0) return windingDown;
        return switch (mode) {
            case Once -> age >= lifetime;
            case Loop -> windingDown && Math.floor(age / lifetime) > Math.floor(previousAge / lifetime);
            case PingPong -> windingDown && Math.floor(age / (2 * lifetime)) > Math.floor(previousAge / (2 * lifetime));
        };
    }
}
