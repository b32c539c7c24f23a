/*
 * Builds one scenario step for every pairing of value space (local, world) with render mode, which
 * comes to ten steps. Each step spawns one motionless particle from a single burst with a constant
 * roll over lifetime. The effect's runtime objects are bound to a bench executor and the client
 * level, ticked five times by hand, then force-removed in a finally block. The step reads the
 * particle's rotation and compares its z component to the roll in radians, or to zero for the
 * modes that drop it in world space.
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
import com.lowdragmc.photon.client.gameobject.emitter.data.ValueSpace;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.lowdragmc.photon.client.gameobject.particle.IParticle;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Checks where a roll over lifetime lands in the particle's own euler, for each render mode
 * in local and in world space.
 */
@LDLRegisterClient(name = "rotation_space", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class RotationSpaceScenario implements UIScenario {

    /**
     * Roll in degrees; it is converted to radians before the comparison, so 90 becomes about
     * 1.5708.
     */
    private static final float ROLL = 90;

    @Override
    public void define(ScenarioBuilder s) {
        for (var space : List.of(ValueSpace.Local, ValueSpace.World)) {
            // The step name carries both the mode and the space, so a failing check points at the
            // exact pair.
            for (var mode : List.of(
                    ParticleRendererSetting.Mode.Billboard,
                    ParticleRendererSetting.Mode.VerticalBillboard,
                    ParticleRendererSetting.Mode.StretchedBillboard,
                    ParticleRendererSetting.Mode.Horizontal,
                    ParticleRendererSetting.Mode.Model)) {
                s.step(mode + " in " + space + " space", ctx -> check(ctx, mode, space));
            }
        }
    }

    private static void check(TestContext ctx, ParticleRendererSetting.Mode mode, ValueSpace space) {
        var level = ctx.level();
        ctx.require("a client level", level != null);

        var emitter = new ParticleEmitter();
        var config = emitter.config;
        config.setLooping(false);
        config.setDuration(100);
        config.setStartLifetime(NumberFunction.constant(100));
        config.setStartSpeed(NumberFunction.constant(0));
        config.shape.setScale(new NumberFunction3(0, 0, 0));
        // One particle from a single burst, with no speed and no shape spread.
        config.emission.setEmissionRate(NumberFunction.constant(0));
        // With the emission rate at 0, this burst at time 0 with one cycle and a count of 1 is the
        // only source of particles.
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.cycles = 1;
        burst.setCount(NumberFunction.constant(1));
        config.emission.getBursts().add(burst);

        config.renderer.setRenderMode(mode);
        var rol = config.rotationOverLifetime;
        rol.setEnable(true);
        rol.setSpace(space);
        rol.setRoll(NumberFunction.constant(ROLL));

        var fx = new FX();
        fx.getFxData().objects().add(emitter);
        // Run the effect by hand on a bench executor and tick its objects directly.
        var runtime = fx.createInternalRuntime();
        // The fixed seed 7 makes any random draw in the emitter repeat across runs.
        var executor = new CollisionBenchScenario.BenchExecutor(level, RandomSource.create(7));
        // Every object gets the executor, a reset and the level before the first tick, since
        // ticking runs against them.
        for (var object : runtime.objects.values()) {
            object.setEffect(executor);
            object.reset();
            object.setLevel(level);
        }
        try {
            // Five ticks give the time-0 burst room to spawn its particle and let rotation over
            // lifetime apply to it.
            for (int i = 0; i < 5; i++) {
                for (var object : runtime.objects.values()) {
                    if (object instanceof FXObject fxObject) fxObject.tick();
                }
            }
            // If several tile particles existed, the last one found would be checked; the single
            // burst leaves one.
            TileParticle particle = null;
            for (var q : emitter.getParticles().values()) {
                for (IParticle p : q) {
                    if (p instanceof TileParticle tile) particle = tile;
                }
            }
            ctx.require("a particle was born", particle != null);

            var rotation = particle.getRealRotation(1f);

            // Local space, and the billboards in either space, keep the roll in the particle's
            // own euler; the other modes in world space do not.
            var honours = space == ValueSpace.Local
                    || mode == ParticleRendererSetting.Mode.Billboard
                    || mode == ParticleRendererSetting.Mode.VerticalBillboard
                    || mode == ParticleRendererSetting.Mode.StretchedBillboard;

            // Example: Local with Model expects toRadians(90), about 1.5708, while World with
            // Horizontal expects 0; the tolerance is 1e-3.
            var expected = honours ? (float) Math.toRadians(ROLL) : 0f;
            ctx.check("roll in the particle's own euler", Math.abs(rotation.z - expected) < 1e-3,
                    expected, rotation.z);
        } finally {
            // Forced removal runs in finally, so a failed require or check still clears the
            // objects it created.
            for (var object : runtime.objects.values()) {
                if (object instanceof FXObject fxObject) fxObject.remove(true);
            }
        }
    }
}
