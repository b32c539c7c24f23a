/*
 * Builds one step for each pair of value space (Local, World) and renderer mode (five modes), so
 * ten steps in all. Each step puts a single motionless emitter into a fresh FX and gives its one
 * burst particle a constant roll over lifetime. It then creates the runtime, binds each object to
 * a bench executor and the client level, and ticks the objects five times. Finally it compares the
 * particle's z rotation with the expected roll and removes the objects in a finally block.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RotationOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ValueSpace;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * {@link ValueSpace} on {@link RotationOverLifetimeSetting}: a single burst particle is given a roll of
 * {@link #ROLL} degrees over its lifetime, in each space and renderer mode. The roll is expected in the
 * particle's own euler angles in {@code Local} space and for the billboard modes, and {@code 0} otherwise.
 */
@LDLRegisterClient(name = "rotation_space", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class RotationSpaceScenario implements UIScenario {
    /**
     * Given in degrees but compared in radians, so 90 expects about 1.5708.
     */
    private static final float ROLL = 90f;

    @Override
    public void define(ScenarioBuilder s) {
        for (var space : List.of(ValueSpace.Local, ValueSpace.World)) {
            for (var mode : List.of(ParticleRendererSetting.Mode.Billboard,
                    ParticleRendererSetting.Mode.VerticalBillboard, ParticleRendererSetting.Mode.StretchedBillboard,
                    ParticleRendererSetting.Mode.Horizontal, ParticleRendererSetting.Mode.Model)) {
                // The loop variables are fresh per iteration, so each lambda keeps its own mode
                // and space pair.
                s.step(mode + " in " + space + " space", ctx -> check(ctx, mode, space));
            }
        }
    }

    private static void check(TestContext ctx, ParticleRendererSetting.Mode mode, ValueSpace space) {
        var level = ctx.level();
        ctx.require("a client level", level != null);

        var emitter = new ParticleEmitter();
        var config = emitter.config;
        // Non-looping, zero speed, zero shape scale and zero rate: the burst below is the only
        // source of particles, and they stay at the emitter.
        config.setLooping(false);
        config.setDuration(100);
        config.setStartLifetime(NumberFunction.constant(100));
        config.setStartSpeed(NumberFunction.constant(0));
        config.shape.setScale(new NumberFunction3(0, 0, 0));
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.cycles = 1;
        burst.setCount(NumberFunction.constant(1));
        config.emission.getBursts().add(burst);
        // The mode under test; together with the space, it decides whether the roll is expected to
        // show up.
        config.renderer.setRenderMode(mode);

        var rotation = config.rotationOverLifetime;
        rotation.setEnable(true);
        rotation.setSpace(space);
        // A constant roll has the same value at every age, so the reading does not depend on how
        // far the particle is into its lifetime.
        rotation.setRoll(NumberFunction.constant(ROLL));

        var fx = new FX();
        fx.getFxData().objects().add(emitter);
        var runtime = fx.createInternalRuntime();
        // Shared with `CollisionBenchScenario`.
        var executor = new CollisionBenchScenario.BenchExecutor(level, RandomSource.create(7));
        // Each object gets the executor, a reset and the level before the first tick.
        for (var object : runtime.objects.values()) {
            object.setEffect(executor);
            object.reset();
            object.setLevel(level);
        }
        try {
            // Five ticks of every FXObject in the runtime; the particle is required to exist after
            // them.
            for (int i = 0; i < 5; i++) {
                for (var object : runtime.objects.values()) {
                    if (object instanceof FXObject fxObject) fxObject.tick();
                }
            }
            TileParticle particle = null;
            // If several TileParticles are queued, the last one iterated is the one that gets
            // checked.
            for (var queue : emitter.getParticles().values()) {
                for (var each : queue) {
                    if (each instanceof TileParticle tile) particle = tile;
                }
            }
            ctx.require("a particle was born", particle != null);

            var roll = particle.getRealRotation(1f).z;
            // The roll lands in the particle's own euler in Local space and for the billboard modes.
            boolean ownAxes = space == ValueSpace.Local
                    || mode == ParticleRendererSetting.Mode.Billboard
                    || mode == ParticleRendererSetting.Mode.VerticalBillboard
                    || mode == ParticleRendererSetting.Mode.StretchedBillboard;
            // For example, World space with Horizontal gives ownAxes false and expects 0, while
            // Local space with Model expects about 1.5708.
            float expected = ownAxes ? (float) Math.toRadians(ROLL) : 0f;
            // The tolerance of 1e-3 radians absorbs float rounding from the degree-to-radian
            // conversion.
            ctx.check("roll in the particle's own euler",
                    Math.abs(roll - expected) < 1e-3, expected, roll);
        } finally {
            // This runs even when require or check throws, so the emitter's objects are always
            // removed.
            for (var object : runtime.objects.values()) {
                if (object instanceof FXObject fxObject) fxObject.remove(true);
            }
        }
    }
}
