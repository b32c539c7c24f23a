package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.Clip;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.IParticle;
import com.lowdragmc.photon.client.gameobject.particle.ParticleLifetime;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The lifetime mode, checked on live particles.
 * <p>
 * An infinite particle ends with its effect, a looping one starts its cycle over instead of
 * dying of age, a ping-pong one runs back down, and a drain lets them finish their cycle.
 */
@LDLRegisterClient(name = "particle_lifetime_mode", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class ParticleLifetimeModeScenario implements UIScenario {

    /**
     * A fixed name-based UUID, the same on every run. The emitter takes it as its internal ID, the
     * draining clip targets it, and object() looks the emitter up by it.
     */
    private static final UUID EMITTER_ID = id("e");

    @Override
    public void define(ScenarioBuilder s) {
        // The spot the effect plays at is five blocks along the player's facing. Pitch and
        // last-tick pitch are both zeroed so the view does not tilt toward it between ticks.
        s.step("look straight ahead", ctx -> {
                    var p = ctx.requirePlayer();
                    p.setXRot(0f);
                    p.xRotO = 0f;
                })

                // The lifetime mode survives a save, and a new config plays once.
                .step("the mode is saved with the emitter", ctx -> {
                    var config = new ParticleConfig();
                    config.setLifetimeMode(ParticleLifetime.Mode.PingPong);
                    var read = new ParticleConfig();
                    // Round-trips a PingPong config through NBT into a fresh config, so the
                    // read-back value can only have come from the saved data.
                    read.deserializeNBT(Platform.getFrozenRegistry(), config.serializeNBT(Platform.getFrozenRegistry()));
                    ctx.check("ping-pong read back", read.getLifetimeMode() == ParticleLifetime.Mode.PingPong,
                            ParticleLifetime.Mode.PingPong, read.getLifetimeMode());
                    ctx.check("a new emitter plays once", new ParticleConfig().getLifetimeMode() == ParticleLifetime.Mode.Once,
                            ParticleLifetime.Mode.Once, new ParticleConfig().getLifetimeMode());
                })

                // A lifetime of 0 makes the particles infinite: they end with the effect.
                .step("play four infinite particles", ctx -> play(ctx, fx(emitter(0, true, ParticleLifetime.Mode.Once))))
                .timeoutMs(20000).waitUntil("all four are out", ctx -> living(ctx).size() == 4)
                // Stop the effect without tearing it down, so the particles can be observed as they end.
                .step("stop the effect, letting the remnants drain", ParticleLifetimeModeScenario::stopGently)
                .timeoutMs(20000).waitUntil("40 ticks pass", ctx -> since(ctx) >= 40)
                .step("infinite particles went with their effect", ctx -> {
                    // The infinite particles are checked 40 ticks after stopGently, the stop time
                    // since() counts from.
                    ctx.check("no particle is left", living(ctx).isEmpty(), 0, living(ctx).size());
                    ctx.check("the effect finished", runtime(ctx).isFinished(), "finished", "running");
                })

                // Loop restarts the particle's T every cycle instead of letting it die of age.
                .step("play four looping particles, 20 ticks a cycle", ctx -> play(ctx, fx(emitter(20, true, ParticleLifetime.Mode.Loop))))
                .waitUntil("all four are out", ctx -> living(ctx).size() == 4)
                // One particle, followed for as long as it is there.
                .step("follow the oldest", ctx -> ctx.put("oldest", living(ctx).getFirst()))
                .timeoutMs(20000).waitUntil("the oldest has lived three cycles",
                        ctx -> oldest(ctx).getAge() >= 60f)
                .step("none died of age, and the oldest's T started over each cycle", ctx -> {
                    // maxParticles is 4, so four is the most that can be alive at once.
                    ctx.check("all four live", living(ctx).size() == 4, 4, living(ctx).size());
                    var t = oldest(ctx);
                    // Lifetime 20 -> T is (age % 20) / 20.
                    var expected = (t.getAge() % 20f) / 20f;
                    // Example: at age 47 the cycle is 7 ticks in, so T should be 7/20 = 0.35. The
                    // 0.06 tolerance is a little over one tick's step of 1/20 = 0.05.
                    ctx.check("T is where the cycle is", Math.abs(t.getT() - expected) < 0.06f, expected, t.getT());
                })

                // Stopping in the middle of a cycle lets it finish the cycle it is in, and it dies at its end.
                .waitUntil("the oldest is early in a cycle", ctx -> oldest(ctx).getT() >= 0.1f && oldest(ctx).getT() <= 0.3f)
                .step("stop the effect", ctx -> { ctx.put("tAtStop", oldest(ctx).getT()); stopGently(ctx); })
                .waitUntil("10 ticks pass", ctx -> since(ctx) >= 10)
                .step("they play on through the cycle they are in", ctx -> {
                    // Only 10 ticks have gone: half of the 20 a cycle takes.
                    ctx.check("none was cut", living(ctx).size() == 4, 4, living(ctx).size());
                    // T was 0.1 to 0.3 at the stop. Ten ticks add 0.5, ending at 0.6 to 0.8, so a
                    // rise of over 0.3 without wrapping shows the cycle was not restarted or cut.
                    var t = ctx.<Float>get("tAtStop");
                    ctx.check("the oldest's T went on up, not over", oldest(ctx).getT() > t + 0.3f,
                            "> " + (t + 0.3f), oldest(ctx).getT());
                })
                .timeoutMs(20000).waitUntil("25 ticks pass", ctx -> since(ctx) >= 25)
                .step("and die at its end", ctx -> {
                    // At least 0.1 of the cycle had passed at the stop, so at most 18 of its 20
                    // ticks were left. 25 ticks leaves some slack.
                    ctx.check("no particle is left", living(ctx).isEmpty(), 0, living(ctx).size());
                    ctx.check("the effect finished", runtime(ctx).isFinished(), "finished", "running");
                })

                // PingPong runs T up over one lifetime and back down over the next; the T of
                // every tick is sampled so the turn itself is watched.
                .step("play four ping-pong particles, 20 ticks each way", ctx -> play(ctx, fx(emitter(20, true, ParticleLifetime.Mode.PingPong))))
                .waitUntil("all four are out", ctx -> living(ctx).size() == 4)
                .step("follow the oldest", ctx -> { ctx.put("oldest", living(ctx).getFirst()); ctx.put("samples", new ArrayList<Float>()); })
                .waitUntil("the oldest is 33 ticks old, sampled every frame", ctx -> {
                    ((List<Float>) ctx.get("samples")).add(oldest(ctx).getT());
                    // At age 33, T has run up for 20 ticks and down for 13, so it sits near 1 -
                    // 13/20 = 0.35. That is under the 0.45 checked below.
                    return oldest(ctx).getAge() >= 33f;
                })
                .step("its T went up to 1 and came back down without a jump", ctx -> {
                    List<Float> samples = ctx.get("samples");
                    // An empty sample list gives 0 here, which fails the peak check.
                    var peak = samples.stream().max(Float::compare).orElse(0f);
                    var end = samples.getLast();
                    // The largest change of T between two samples.
                    var worst = 0f;
                    // Samples are taken each frame but T only moves once a tick, so neighbours may
                    // be equal. One tick moves T by 0.05, and 0.12 leaves slack without allowing a
                    // jump from 1 back to 0.
                    for (int i = 1; i < samples.size(); i++) {
                        worst = Math.max(worst, Math.abs(samples.get(i) - samples.get(i - 1)));
                    }
                    ctx.check("it reached the top", peak >= 0.95f, ">= 0.95", peak);
                    ctx.check("it is on the way down", end <= 0.45f, "<= 0.45", end);
                    ctx.check("no jump between ticks", worst <= 0.12f, "<= 0.12", worst);
                    ctx.put("tAtStop", oldest(ctx).getT());
                    stopGently(ctx);
                })
                .waitUntil("3 ticks pass", ctx -> since(ctx) >= 3)
                .step("stopped on the way down, they go on down", ctx -> {
                    var t = ctx.<Float>get("tAtStop");
                    ctx.check("none was cut", living(ctx).size() == 4, 4, living(ctx).size());
                    // T is checked only 3 ticks after the stop, while still on the way down from
                    // about 0.35.
                    ctx.check("the oldest's T kept falling", oldest(ctx).getT() < t, "< " + t, oldest(ctx).getT());
                })
                .timeoutMs(20000).waitUntil("15 ticks pass", ctx -> since(ctx) >= 15)
                .step("and die at the bottom", ctx -> ctx.check("no particle is left", living(ctx).isEmpty(), 0, living(ctx).size()))

                // An emitter that finishes its own run is not a stop and must not cut its looping particles.
                .step("play looping particles from an emitter that runs 10 ticks, once",
                        ctx -> play(ctx, fx(emitter(20, false, ParticleLifetime.Mode.Loop))))
                .waitUntil("all four are out", ctx -> living(ctx).size() == 4)
                .timeoutMs(20000).waitUntil("the emitter's own run is 40 ticks over", ctx -> emitter(ctx).getAge() >= 50)
                .step("its particles loop on: an emitter finishing is not a stop", ctx -> {
                    ctx.check("all four live", living(ctx).size() == 4, 4, living(ctx).size());
                    // The effect does not finish while they loop.
                    ctx.check("the effect runs on", !runtime(ctx).isFinished(), "running", "finished");
                })
                .step("stop the effect", ParticleLifetimeModeScenario::stopGently)
                .timeoutMs(20000).waitUntil("25 ticks pass", ctx -> since(ctx) >= 25)
                .step("now they end", ctx -> ctx.check("no particle is left", living(ctx).isEmpty(), 0, living(ctx).size()))

                // A draining control clip lets looping particles finish their current cycle.
                .step("play looping particles under a control clip [0,30) that drains",
                        ctx -> play(ctx, fx(emitter(20, true, ParticleLifetime.Mode.Loop), drainingClip(0, 30))))
                .timeoutMs(20000).waitUntil("33 ticks after it started", ctx -> elapsed(ctx) >= 33)
                .step("the drain keeps them going through their cycle", ctx -> {
                    // At tick 33 the clip ended 3 ticks ago, but the drain keeps the emitter
                    // active while its particles finish their cycle.
                    ctx.check("the emitter still runs", emitter(ctx).isActive(), "active", "inactive");
                    ctx.check("all four live", living(ctx).size() == 4, 4, living(ctx).size());
                })
                .timeoutMs(20000).waitUntil("58 ticks after it started", ctx -> elapsed(ctx) >= 58)
                .step("they died at its end and the drain is over", ctx -> {
                    // By tick 58 the 20-tick cycle that was running when the clip ended at 30 has
                    // had time to end.
                    ctx.check("no particle is left", living(ctx).isEmpty(), 0, living(ctx).size());
                    // The drained emitter stops, and the effect finishes with it.
                    ctx.check("the emitter stopped", !emitter(ctx).isActive(), "inactive", "active");
                    ctx.check("the effect finished", runtime(ctx).isFinished(), "finished", "running");
                })

                .step("stop", ParticleLifetimeModeScenario::stop);
    }

    /** An emitter named "e" of at most four particles, with the given lifetime, looping and lifetime mode. */
    private static ParticleEmitter emitter(int lifetime, boolean looping, ParticleLifetime.Mode mode) {
        var emitter = new ParticleEmitter();
        emitter.setName("e");
        // The runtime and the control clip find the emitter by this ID rather than by its name.
        emitter.transform()._setInternalID(EMITTER_ID);
        var config = emitter.config;
        config.setLooping(looping);
        // The emitter's own run is 10 ticks. This only bounds emission when looping is false.
        config.setDuration(10);
        config.setStartLifetime(NumberFunction.constant(lifetime));
        config.setLifetimeMode(mode);
        config.setMaxParticles(4);
        config.emission.setEmissionRate(NumberFunction.constant(1));
        return emitter;
    }

    /** A control track with one clip that drains the emitter when it exits. */
    private static Track drainingClip(double start, double duration) {
        var track = PhotonTrackTypes.CONTROL.create();
        track.clips().add(new Clip(start, duration, 1f).targetId(EMITTER_ID).exitMode(Clip.ExitMode.DRAIN));
        return track;
    }

    private static FX fx(ParticleEmitter emitter, Track... tracks) {
        var fx = new FX();
        fx.getFxData().objects().add(emitter);
        // With no tracks given, List.of of the empty varargs adds nothing.
        fx.getFxData().timeline().tracks().addAll(List.of(tracks));
        return fx;
    }

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("particle_lifetime_mode/" + name).getBytes());
    }

    // --- runtime -------------------------------------------------------------

    private static void play(TestContext ctx, FX fx) {
        // Any earlier effect is torn down first, so the observers only ever see the runtime
        // started here.
        stop(ctx);
        var p = ctx.requirePlayer();
        var air = p.blockPosition().relative(p.getDirection(), 5);
        var executor = new BlockEffectExecutor(fx, p.level(), air);
        executor.setOffset(0.0, 1.5, 0.0);
        executor.setAllowMulti(true);
        ctx.put("executor", executor);
        executor.start();
        // The runtime is read only after start(), so the stored value is the one that is running.
        ctx.put("runtime", executor.getRuntime());
        // The start time that elapsed() measures from.
        ctx.put("playedAt", gameTime(ctx));
    }

    private static long elapsed(TestContext ctx) {
        return gameTime(ctx) - ctx.<Long>get("playedAt");
    }

    /** Stop the effect without forcing it, so what is alive can play out. */
    private static void stopGently(TestContext ctx) {
        ctx.put("stoppedAt", gameTime(ctx));
        // false lets live particles play out. stop() passes true to tear everything down at once.
        runtime(ctx).destroy(false);
    }

    /** Tear the running effect down at once and forget its executor. */
    private static void stop(TestContext ctx) {
        var executor = ctx.<BlockEffectExecutor>get("executor");
        // Before the first play there is no executor in the context.
        if (executor != null && executor.getRuntime() != null) {
            executor.getRuntime().destroy(true);
        }
        // The executor is removed so a later stop() does nothing.
        ctx.state().remove("executor");
    }

    // --- observation ---------------------------------------------------------

    private static long since(TestContext ctx) {
        // Only meaningful after stopGently has stored "stoppedAt".
        return gameTime(ctx) - ctx.<Long>get("stoppedAt");
    }

    private static FXRuntime runtime(TestContext ctx) {
        return ctx.get("runtime");
    }

    private static ParticleEmitter emitter(TestContext ctx) {
        return (ParticleEmitter) object(ctx, EMITTER_ID);
    }

    private static List<TileParticle> living(TestContext ctx) {
        var out = new ArrayList<TileParticle>();
        for (var queue : emitter(ctx).getParticles().values()) {
            for (IParticle particle : queue) {
                // Particles that are removed but still queued are skipped.
                if (particle instanceof TileParticle tile && !tile.isRemoved()) out.add(tile);
            }
        }
        // Sorted by age, oldest first, so getFirst() is the oldest particle.
        out.sort(Comparator.comparing(TileParticle::getAge).reversed());
        return out;
    }

    /**
     * The particle stored by the last "follow the oldest" step, so the same particle is
     * followed rather than whichever is oldest at the moment.
     */
    private static TileParticle oldest(TestContext ctx) {
        return ctx.get("oldest");
    }

    private static IFXObject object(TestContext ctx, UUID id) {
        var object = runtime(ctx).objects.get(id);
        // Fails the step when the emitter is not among the runtime's objects.
        ctx.require("object " + id + " is in the runtime", object != null);
        return object;
    }

    private static long gameTime(TestContext ctx) {
        // World game time counts ticks, not frames.
        return ctx.requirePlayer().level().getGameTime();
    }
}
