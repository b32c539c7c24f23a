package com.lowdragmc.photon.client.gameobject.particle;

import com.lowdragmc.photon.client.collision.CollisionScene;
import com.lowdragmc.photon.client.gameobject.emitter.data.SubEmittersSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ValueSpace;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import net.minecraft.util.RandomSource;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One simulated particle of an emitter. Its position and velocity are in the emitter's simulation
 * space: emitter-local for local simulation, world space otherwise.
 */
public class TileParticle implements IParticle {
    public final ParticleEmitter emitter;
    public final ParticleConfig.Runtime runtime;
    public final RandomSource randomSource;
    private final Object2FloatOpenHashMap<String> memRandom = new Object2FloatOpenHashMap<>();

    public float localX, localY, localZ;
    /** The simulation position at the last tick, where a frame between ticks draws from. */
    private float prevX, prevY, prevZ;
    public float velocityX, velocityY, velocityZ;
    public float sizeX, sizeY, sizeZ;
    /** The size the particle was born with; the size over its lifetime scales it into {@code size}. */
    public float startSizeX, startSizeY, startSizeZ;
    public float lifetime;
    /** The ARGB colour the particle was born with. */
    public int startColor = 0xFFFFFFFF;
    public float age;
    private boolean removed;

    // collision state, kept between ticks
    public byte stuckKind = -1;
    public long stuckKey;
    public float stuckX, stuckY, stuckZ, stuckNx, stuckNy, stuckNz, stuckHx, stuckHy, stuckHz;
    public int stuckVersion;
    public int contactAxes;
    public long contactTarget = -1L;
    public int bounces, impacts;
    @Nullable
    public long[] triggers;
    public int triggerCount;
    public boolean collided;
    /** True once the particle has had its first impact. */
    public boolean isFirstCollision;

    public TileParticle(ParticleEmitter emitter, ParticleConfig.Runtime runtime, RandomSource randomSource) {
        this.emitter = emitter;
        this.runtime = runtime;
        this.randomSource = randomSource;
    }

    /**
     * The particle's own rotation, euler angles in radians (z the roll). The roll over lifetime is its own when taken
     * in the emitter's space, or for a billboard, which faces the camera either way; taken in the world's space, a
     * horizontal quad or a model turns in the world's frame instead, not in its own.
     */
    public Vector3f getRealRotation(float partialTicks) {
        var setting = emitter.config.rotationOverLifetime;
        var rotation = new Vector3f();
        if (!setting.isEnable()) return rotation;
        if (setting.getSpace() == ValueSpace.Local || emitter.config.renderer.getRenderMode().isBillboard()) {
            rotation.z = (float) Math.toRadians(setting.getRoll().get(getT(), () -> getMemRandom("rotation_over_lifetime")).floatValue());
        }
        return rotation;
    }

    @Override
    public float getT() {
        return ParticleLifetime.t(emitter.config.getLifetimeMode(), age, lifetime);
    }

    @Override
    public float getMemRandom(String key) {
        synchronized (memRandom) {
            return memRandom.computeIfAbsent(key, k -> randomSource.nextFloat());
        }
    }

    public float getAge() { return age; }

    public boolean isRemoved() { return removed; }

    public boolean isAlive() { return !removed; }

    public void setRemoved(boolean removed) { this.removed = removed; }

    /** Simulation space to world. */
    public Matrix4f getSpaceTransform() {
        return emitter.config.getSimulationSpace() == ParticleConfig.Space.Local
                ? emitter.transform().localToWorldMatrix() : new Matrix4f();
    }

    public Matrix4f getSpaceTransformInverse() {
        return getSpaceTransform().invert();
    }

    public Vector3f getSimPosWithoutNoise() {
        return new Vector3f(localX, localY, localZ);
    }

    /** The position offset of the noise setting (a smooth wobble of its amplitude per axis), zero with it off. */
    public Vector3f collisionNoise(Vector3f dest) {
        var noise = emitter.config.noise;
        if (!noise.isEnable()) return dest.zero();
        var amplitude = noise.getPosition().get(getT(), () -> getMemRandom("noise_amplitude"));
        float turn = (float) (2 * Math.PI * noise.getFrequency() * age);
        return dest.set(amplitude.x * (float) Math.sin(turn + 2 * Math.PI * getMemRandom("noise_x")),
                amplitude.y * (float) Math.sin(turn + 2 * Math.PI * getMemRandom("noise_y")),
                amplitude.z * (float) Math.sin(turn + 2 * Math.PI * getMemRandom("noise_z")));
    }

    /** The world position collisions are solved at. */
    public Vector3f collisionCenter(Vector3f dest) {
        return getSpaceTransform().transformPosition(dest.set(localX, localY, localZ).add(collisionNoise(new Vector3f())));
    }

    /** The box the particle collides with, in world space: its size round its collision centre, scaled as solved. */
    public net.minecraft.world.phys.AABB getRealBoundingBox(float partialTicks) {
        var c = collisionCenter(new Vector3f());
        var scale = getSpaceTransform().getScale(new Vector3f());
        var setting = runtime.physics.collision.config();
        double base = setting.getShape() == com.lowdragmc.photon.client.gameobject.emitter.data.CollisionSetting.Shape.Point ? 0.0 : Math.max(0F, setting.getRadiusScale()) * 0.5;
        double hx = Math.abs(sizeX * scale.x) * base, hy = Math.abs(sizeY * scale.y) * base, hz = Math.abs(sizeZ * scale.z) * base;
        return new net.minecraft.world.phys.AABB(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
    }

    /** Where the particle is drawn at a partial tick: between its position of the last tick and its present one. */
    public Vector3f getWorldPos(float partialTicks) {
        var at = new Vector3f(prevX, prevY, prevZ).lerp(new Vector3f(localX, localY, localZ), partialTicks);
        return getSpaceTransform().transformPosition(at.add(collisionNoise(new Vector3f())));
    }

    public Vector3f getWorldPos() {
        return collisionCenter(new Vector3f());
    }

    public void setSimPos(float x, float y, float z, boolean teleport) {
        if (teleport) {
            prevX = x;
            prevY = y;
            prevZ = z;
        }
        localX = x;
        localY = y;
        localZ = z;
    }

    public void setSimPos(Vector3f position, boolean teleport) {
        setSimPos(position.x, position.y, position.z, teleport);
    }

    public Vector3f getStoredVelocity() {
        return new Vector3f(velocityX, velocityY, velocityZ);
    }

    public Vector3f getInternalVelocity() {
        return getStoredVelocity();
    }

    public void setInternalVelocity(Vector3f velocity) {
        velocityX = velocity.x;
        velocityY = velocity.y;
        velocityZ = velocity.z;
    }

    public Vector3f simDirToWorld(Vector3f direction) {
        return getSpaceTransform().transformDirection(new Vector3f(direction));
    }

    public Vector3f worldDirToSim(Vector3f direction) {
        return getSpaceTransformInverse().transformDirection(new Vector3f(direction));
    }

    /** The world-space velocity per tick. */
    public Vector3f getRealVelocity() {
        return simDirToWorld(getStoredVelocity());
    }

    /**
     * Gravity and friction over {@code dt}; on a contact the friction acts on the velocity relative
     * to the surface, along it.
     */
    public void applyForces(float dt, boolean touched, double nx, double ny, double nz, double vx, double vy, double vz) {
        var physics = runtime.physics;
        Vector3f velocity = getRealVelocity();
        velocity.y -= (float) (0.04 * physics.getGravity(this) * dt);
        // the friction is what is left of the velocity after a whole tick
        float friction = Math.clamp(physics.getFriction(this), 0, 1);
        if (friction < 1) velocity.mul((float) Math.pow(friction, dt));
        if (touched) {
            float surfaceFriction = physics.getCollidedFriction(this);
            if (surfaceFriction > 0) {
                Vector3f relative = new Vector3f(velocity).sub((float) vx, (float) vy, (float) vz);
                float along = relative.dot((float) nx, (float) ny, (float) nz);
                Vector3f tangent = relative.sub((float) nx * along, (float) ny * along, (float) nz * along);
                velocity.sub(tangent.mul(Math.min(1, surfaceFriction)));
            }
        }
        setInternalVelocity(worldDirToSim(velocity));
    }

    /** One tick: ages the particle and moves it, through the collision scene when there is one. */
    public void update(@Nullable CollisionScene scene, float dt) {
        if (removed) return;
        prevX = localX;
        prevY = localY;
        prevZ = localZ;
        float previousAge = age;
        age += dt;
        if (ParticleLifetime.expired(emitter.config.getLifetimeMode(), previousAge, age, lifetime, emitter.isWindingDown())) {
            removed = true;
            if (runtime.subEmitters.isEnable()) runtime.subEmitters.triggerEvent(this, SubEmittersSetting.Event.Death, null);
            return;
        }
        var sizeOverLifetime = emitter.config.sizeOverLifetime;
        if (sizeOverLifetime.isEnable()) {
            var scale = sizeOverLifetime.getSize().get(getT(), () -> getMemRandom("size_over_lifetime"));
            sizeX = startSizeX * scale.x;
            sizeY = startSizeY * scale.y;
            sizeZ = startSizeZ * scale.z;
        }
        if (!runtime.physics.isEnable()) {
            move(dt);
        } else if (scene != null) {
            ParticlePhysics.step(this, emitter, scene, dt);
        } else {
            move(dt);
            applyForces(dt, false, 0, 0, 0, 0, 0, 0);
        }
        var velocity = emitter.config.velocityOverLifetime;
        if (velocity.isEnable()) {
            Vector3f v = velocity.getLinear().get(getT(), () -> getMemRandom("velocity_over_lifetime"));
            setSimPos(localX + v.x * dt, localY + v.y * dt, localZ + v.z * dt, false);
        }
    }

    private void move(float dt) {
        setSimPos(localX + velocityX * dt, localY + velocityY * dt, localZ + velocityZ * dt, false);
    }
}
