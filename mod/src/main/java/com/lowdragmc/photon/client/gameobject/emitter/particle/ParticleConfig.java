/*
 * Holds every persisted, editor-exposed setting of one particle emitter: timing, capacity, start
 * values sampled per particle, simulation space, and the module setting groups from emission
 * through renderer. The scalar fields go through Lombok accessors, while each setting group is a
 * public final object made with the config, so anything holding one keeps seeing later edits to
 * it. createRuntime pairs a new physics runtime with the shared sub-emitter settings; the emitter
 * caches that pair and drops it on reset.
 */
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.ColorOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.NoiseSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SizeOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.LightEmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RotationOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.TrailsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.VelocityOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.PhysicsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ShapeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SubEmittersSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.VelocityOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.particle.ParticleLifetime;
import lombok.Getter;
import lombok.Setter;

/**
 * Everything a particle emitter is set up with. Times are in ticks.
 */
@Getter
@Setter
public class ParticleConfig implements IPersistedSerializable, IConfigurable {
    /** Where particles are simulated: in the emitter's frame, or left in the world where they were born. */
    public enum Space { Local, World }

    /**
     * When looping and above zero, the emitter's cycle position is its age modulo this, e.g.
     * duration 100, age 250 gives cycle 50 and curve time 0.5; at zero or below, curves are
     * sampled at time 0.
     */
    @Persisted
    @Configurable(name = "ParticleConfig.duration")
    private int duration = 100;
    /**
     * When false, emission stops once the emitter's age reaches the duration, and the particles
     * already alive play out.
     */
    @Persisted
    @Configurable(name = "ParticleConfig.looping")
    private boolean looping = true;
    /**
     * Spawning in a tick stops at this many live particles, and the rest of that tick's count is
     * dropped rather than carried over.
     */
    @Persisted
    @Configurable(name = "ParticleConfig.maxParticles")
    private int maxParticles = 2000;
    /**
     * Sampled once per particle at birth, at the fraction of the cycle the emitter has reached.
     */
    @Persisted
    private NumberFunction startLifetime = NumberFunction.constant(100);
    /** Blocks per second. */
    @Persisted
    private NumberFunction startSpeed = NumberFunction.constant(2);
    /**
     * Each axis is sampled once at birth and stored as both the current and the start size.
     */
    @Persisted
    private NumberFunction3 startSize = new NumberFunction3(0.1f, 0.1f, 0.1f);
    /** ARGB colour a particle is born with; the colour over its lifetime tints it. */
    @Persisted
    private NumberFunction startColor = NumberFunction.color(0xFFFFFFFF);
    @Persisted
    @Configurable(name = "ParticleConfig.lifetimeMode")
    private ParticleLifetime.Mode lifetimeMode = ParticleLifetime.Mode.Once;
    /**
     * With World, a new particle's position and direction pass through the emitter's
     * local-to-world matrix at birth; with Local they stay in the emitter's frame.
     */
    @Persisted
    @Configurable(name = "ParticleConfig.simulationSpace")
    private Space simulationSpace = Space.World;
    /** Update the particles on worker threads. */
    @Persisted
    @Configurable(name = "ParticleConfig.parallelUpdate")
    private boolean parallelUpdate;
    /**
     * The rate times the step adds to a fractional remainder that carries between ticks, e.g. a
     * rate of 2.5 at one tick per step spawns 2, then 3, then 2.
     */
    @Persisted
    public final EmissionSetting emission = new EmissionSetting();
    @Persisted
    public final ShapeSetting shape = new ShapeSetting();
    @Persisted
    @Configurable(name = "ParticleConfig.physics", subConfigurable = true)
    public final PhysicsSetting physics = new PhysicsSetting();
    @Persisted
    public final SubEmittersSetting subEmitters = new SubEmittersSetting();
    @Persisted
    public final RotationOverLifetimeSetting rotationOverLifetime = new RotationOverLifetimeSetting();
    @Persisted
    public final ColorOverLifetimeSetting colorOverLifetime = new ColorOverLifetimeSetting();
    @Persisted
    public final SizeOverLifetimeSetting sizeOverLifetime = new SizeOverLifetimeSetting();
    @Persisted
    public final NoiseSetting noise = new NoiseSetting();
    @Persisted
    public final TrailsSetting trails = new TrailsSetting();
    @Persisted
    public final VelocityOverLifetimeSetting velocityOverLifetime = new VelocityOverLifetimeSetting();
    @Persisted
    public final LightEmissionSetting lightEmission = new LightEmissionSetting();
    /**
     * Must stay declared above defaultRenderRuntime, since field initializers run in order and
     * that one calls into this object.
     */
    @Persisted
    @Configurable(name = "ParticleConfig.renderer", subConfigurable = true)
    public final ParticleRendererSetting renderer = new ParticleRendererSetting();
    /** How the renderer's draws reach the frame, read live from {@link #renderer}. */
    public final RendererSetting.Runtime defaultRenderRuntime = renderer.createRuntime();

    /**
     * Each call makes a new physics runtime but shares the same sub-emitter settings object rather
     * than a copy.
     */
    public Runtime createRuntime() {
        return new Runtime(physics.createRuntime(), subEmitters);
    }

    /** The per-emitter values particles read while they live. */
    public static final class Runtime {
        public final PhysicsSetting.Runtime physics;
        public final SubEmittersSetting subEmitters;

        /**
         * Package-private, so outside code obtains one only through createRuntime.
         */
        Runtime(PhysicsSetting.Runtime physics, SubEmittersSetting subEmitters) {
            this.physics = physics;
            this.subEmitters = subEmitters;
        }
    }
}
