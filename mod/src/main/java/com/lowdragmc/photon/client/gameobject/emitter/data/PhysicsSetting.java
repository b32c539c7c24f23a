/*
 * Holds persisted physics parameters, most of them number functions, plus a nested collision
 * setting. `createRuntime` wraps the setting in a Runtime, which keeps a reference rather than
 * copies, so later edits are read by an existing runtime. Each Runtime getter samples one function
 * at the particle's `getT()`, passing a supplier that calls `getMemRandom` with a key specific to
 * that value.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import lombok.Getter;
import lombok.Setter;

/**
 * Gravity, friction, bounces and collisions of particles.
 */
@Getter
@Setter
public class PhysicsSetting extends ToggleGroup {
    /**
     * This flag is separate from the group's `enable` switch; the Runtime exposes both.
     */
    @Persisted
    private boolean hasCollision = true;
    @Persisted
    private NumberFunction gravity = NumberFunction.constant(0);
    /** What is left of the velocity after a tick in the air, as the game's particles: 1 keeps it, 0.98 drags a little. */
    @Persisted
    private NumberFunction friction = NumberFunction.constant(1);
    @Persisted
    private NumberFunction collidedFriction = NumberFunction.constant(0);
    @Persisted
    private NumberFunction bounceChance = NumberFunction.constant(1);
    @Persisted
    private NumberFunction bounceRate = NumberFunction.constant(1);
    @Persisted
    private NumberFunction bounceSpreadRate = NumberFunction.constant(0);
    @Persisted
    private boolean removedWhenCollided;
    /**
     * Final, so the collision runtime built from it in the Runtime constructor always refers to
     * this instance.
     */
    @Persisted(subPersisted = true)
    @Configurable(name = "PhysicsSetting.collision", subConfigurable = true)
    public final CollisionSetting collision = new CollisionSetting();

    public Runtime createRuntime() {
        return new Runtime(this);
    }

    /** The values a particle reads while it moves. */
    public static class Runtime {
        private final PhysicsSetting config;
        public final CollisionSetting.Runtime collision;

        /**
         * Package-private, so runtimes are obtained through `createRuntime`. The collision runtime
         * is created once here, not on each query.
         */
        Runtime(PhysicsSetting config) {
            this.config = config;
            this.collision = config.collision.createRuntime();
        }

        private static float value(NumberFunction function, TileParticle particle, String key) {
            // The lambda runs only if the function invokes the supplier, so a constant such as
            // `constant(0.04)` returns 0.04 at any t without touching the particle's random.
            return function.get(particle.getT(), () -> particle.getMemRandom(key)).floatValue();
        }

        /**
         * Each getter uses its own key string, so the values do not share one random entry;
         * renaming a key changes which entry is read.
         */
        public float getGravity(TileParticle particle) { return value(config.gravity, particle, "physics_gravity"); }

        public float getFriction(TileParticle particle) { return value(config.friction, particle, "physics_friction"); }

        public float getCollidedFriction(TileParticle particle) { return value(config.collidedFriction, particle, "physics_collided_friction"); }

        public float getBounceChance(TileParticle particle) { return value(config.bounceChance, particle, "physics_bounce_chance"); }

        public float getBounceRate(TileParticle particle) { return value(config.bounceRate, particle, "physics_bounce_rate"); }

        public float getBounceSpreadRate(TileParticle particle) { return value(config.bounceSpreadRate, particle, "physics_bounce_spread"); }

        /**
         * These three read the setting's fields at call time, so toggles take effect on running
         * particles.
         */
        public boolean isRemovedWhenCollided() { return config.removedWhenCollided; }

        public boolean isEnable() { return config.enable; }

        public boolean hasCollision() { return config.hasCollision; }
    }
}
