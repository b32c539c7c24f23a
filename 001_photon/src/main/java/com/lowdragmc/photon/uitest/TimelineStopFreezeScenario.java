/*
 * Plays small Photon effects five blocks in front of the player and checks that destroying,
 * stopping or freezing an effect halts everything on its timeline. The steps in define run in
 * order and share state through the test context. Each play stops the previous executor, then
 * stores the new executor and runtime under "executor" and "runtime". The reads below take the
 * clock, objects and audio instances from that runtime. The signal listener is registered before
 * the first play, counts signals into one shared "fired" map for the current executor only, and is
 * unregistered in the last step.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.AudioClip;
import com.lowdragmc.photon.client.fx.timeline.Clip;
import com.lowdragmc.photon.client.fx.timeline.PhotonSignals;
import com.lowdragmc.photon.client.fx.timeline.Signal;
import com.lowdragmc.photon.client.fx.timeline.SignalTrack;
import com.lowdragmc.photon.client.fx.timeline.TimelineSoundInstance;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.fx.timeline.property.PositionPropertyType;
import com.lowdragmc.photon.client.gameobject.EmptyFXObject;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.LocalPlayer;

/**
 * Stopping should end everything on the timeline, and rendering must not advance
 * it between ticks.
 */
@LDLRegisterClient(name = "timeline_stop_freeze", group = "photon",
        registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class TimelineStopFreezeScenario implements UIScenario {
    /**
     * Ids are fixed by name, so the objects built by the content helpers and the lookups done by
     * object() agree on every run.
     */
    private static final UUID A = id("a");
    private static final UUID B = id("b");
    private static final UUID MOVER = id("mover");

    @Override
    public void define(ScenarioBuilder s) {
        // Setting both the current and the previous pitch to zero levels the view without an
        // interpolated frame in between.
        s.step("look straight ahead", ctx -> {
                    LocalPlayer player = ctx.requirePlayer();
                    player.setXRot(0f);
                    player.xRotO = 0f;
                })
                .step("listen to signals", TimelineStopFreezeScenario::listen)
                .step("play: A on [0,45), B on [30,80), signals at 5 and 40, a sound over [30,60)",
                        ctx -> play(ctx, destroyedFx())).timeoutMs(20000)
                .waitUntil("the clock reaches 10", ctx -> clock(ctx) >= 10)
                .step("destroy it, letting the remnants drain", ctx -> {
                    // The wait below counts game ticks rather than clock time, because the clock
                    // itself is expected to stop here.
                    ctx.put("destroyedAt", gameTime(ctx));
                    ctx.put("clockAtDestroy", clock(ctx));
                    // Passing false lets particles already emitted live on; the last check of the
                    // next step relies on this.
                    runtime(ctx).destroy(false);
                })
                .waitUntil("40 ticks pass", ctx -> gameTime(ctx) >= (long) ctx.get("destroyedAt") + 40)
                .step("nothing on the timeline ran after the destroy", ctx -> {
                    double stoppedAt = (double) ctx.get("clockAtDestroy");
                    // One tick of slack is allowed. For example, if the effect is destroyed at
                    // 10.2, the clock must stay at or below 11.2, while a running clock would read
                    // about 50 after 40 ticks.
                    ctx.check("the clock stopped", clock(ctx) <= stoppedAt + 1,
                            "<= " + (stoppedAt + 1), clock(ctx));
                    var b = (ParticleEmitter) object(ctx, B);
                    // B's clip starts at 30, which a running clock would have passed. Inactive
                    // with no particles shows the clip never switched B on.
                    ctx.check("B's clip at 30 did not bring it back",
                            !b.isActive() && b.getParticleAmount() == 0, "inactive, 0 particles", describe(b));
                    ctx.check("the signal at 40 did not fire", fired(ctx, "late") == 0, 0, fired(ctx, "late"));
                    ctx.check("no sound started", playing(ctx).isEmpty(), "none", playing(ctx).size());
                    // The particles A already emitted keep dying where they were.
                    var a = (ParticleEmitter) object(ctx, A);
                    // A's particles were emitted before about tick 10 and live 80 ticks, so they
                    // are still alive 40 ticks later even though A's clip ended at 45.
                    ctx.check("A's remnants drain where they were, not cut when its clip ended at 45",
                            a.isActive() && a.getParticleAmount() > 0, "active with particles", describe(a));
                })
                .step("stop", TimelineStopFreezeScenario::stop)
                // The listener destroys the effect at the signal's own time; that evaluation must not start the sound.
                .step("play: a signal at 10 whose listener destroys the effect, and a sound from 10",
                        ctx -> play(ctx, killedFx()))
                .waitUntil("the listener destroyed it", ctx -> fired(ctx, "kill") > 0)
                .ticks(3)
                .step("the evaluation that fired the signal started no sound", ctx ->
                        ctx.check("no sound plays", playing(ctx).isEmpty(), "none", playing(ctx).size()))
                .step("stop", TimelineStopFreezeScenario::stop)
                // Signals passed while dispatch was off are skipped, not replayed once it is back on.
                .step("play signals at 5, 15, 25 and 35 with dispatch off", ctx -> {
                    // Dispatch is switched off right after start, so the signals at 5 and 15 are
                    // crossed while it is off.
                    play(ctx, windowFx());
                    runtime(ctx).timelinePlayer.setSignalDispatch(false);
                })
                .waitUntil("the clock reaches 20", ctx -> clock(ctx) >= 20)
                .step("turn dispatch on", ctx -> runtime(ctx).timelinePlayer.setSignalDispatch(true))
                .waitUntil("the clock reaches 22", ctx -> clock(ctx) >= 22)
                .step("the signals passed while it was off are not fired now", ctx ->
                        ctx.check("nothing fired", total(ctx, "w") == 0, 0, total(ctx, "w")))
                .waitUntil("the clock reaches 27", ctx -> clock(ctx) >= 27)
                .step("the next one fires once", ctx -> {
                    // Dispatch came back at about 20 and the clock is now past 27, so only 25 was
                    // crossed with dispatch on; 35 is still ahead.
                    ctx.check("25 fired once", fired(ctx, "w25") == 1, 1, fired(ctx, "w25"));
                    ctx.check("and nothing else", total(ctx, "w") == 1, 1, total(ctx, "w"));
                })
                .step("stop", TimelineStopFreezeScenario::stop)
                .step("play an object moving a block per tick", ctx -> play(ctx, moverFx()))
                .waitUntil("the clock reaches 10", ctx -> clock(ctx) >= 10)
                .step("freeze the effect", ctx -> runtime(ctx).setRate(0f))
                .ticks(2)
                .step("a frame between two ticks keeps the frozen pose", ctx -> {
                    // updateFrame with 0 and then 0.9 imitates two frames inside one tick. The
                    // mover advances a block per tick, so any interpolation at rate zero would
                    // shift x by about 0.9 and fail the 0.001 check.
                    var root = (FXObject) runtime(ctx).root;
                    var mover = object(ctx, MOVER);
                    root.updateFrame(0);
                    float at = mover.transform().localPosition().x;
                    root.updateFrame(0.9f);
                    float later = mover.transform().localPosition().x;
                    ctx.check("the pose did not move", Math.abs(later - at) < 0.001, at, later);
                })
                .step("stop", TimelineStopFreezeScenario::stop)
                .step("stop listening", ctx -> PhotonSignals.unregister((PhotonSignals.Listener) ctx.get("listener")));
    }

    // -- content -------------------------------------------------------------------------

    private static FX destroyedFx() {
        // Both emitters loop. A's lifetime of 80 outlasts the checks; B's lifetime of 20 would
        // show particles soon after its clip began.
        ParticleEmitter a = emitter("a", A, 80);
        ParticleEmitter b = emitter("b", B, 20);
        Track control = PhotonTrackTypes.CONTROL.create();
        // Matching the step text, the clips cover A on [0,45) and B on [30,80), and the sound
        // covers [30,60).
        control.clips().add(new Clip(0, 45, 1).targetId(A));
        control.clips().add(new Clip(30, 50, 1).targetId(B));
        Track sound = PhotonTrackTypes.AUDIO.create();
        sound.clips().add(new AudioClip(30, 30, 1));
        return fx(List.of(a, b), List.of(control, signals("freeze", 5, "early", 40, "late"), sound));
    }

    /**
     * The sound starts at 10, the same time as the kill signal. The evaluation that fires the
     * listener's destroy would therefore also reach the sound's start.
     */
    private static FX killedFx() {
        Track sound = PhotonTrackTypes.AUDIO.create();
        sound.clips().add(new AudioClip(10, 30, 1));
        return fx(List.of(), List.of(signals("kill", 10, "kill"), sound));
    }

    private static FX windowFx() {
        return fx(List.of(), List.of(
                signals("window", 5, "w5", 15, "w15", 25, "w25", 35, "w35")));
    }

    private static FX moverFx() {
        // The two position keys make the mover travel a block per tick, so any drift while frozen
        // is easy to see.
        var mover = named(new EmptyFXObject(), "mover", MOVER);
        var move = (AnimationTrack) PhotonTrackTypes.ANIMATION.create().targetId(MOVER);
        AnimatedProperty position = PositionPropertyType.INSTANCE.create(mover);
        position.putKey(0, 0, 0);
        position.putKey(0, 40, 40);
        move.properties().add(position);
        return fx(List.of(mover), List.of(move));
    }

    /**
     * The arguments come in pairs of time and name. An odd count indexes past the end of the
     * array, and a time that is not a Number throws ClassCastException.
     */
    private static SignalTrack signals(String channel, Object... timesAndNames) {
        SignalTrack track = (SignalTrack) PhotonTrackTypes.SIGNAL.create();
        track.displayName(channel);
        for (int i = 0; i < timesAndNames.length; i += 2) {
            track.signals().add(new Signal(((Number) timesAndNames[i]).doubleValue(), (String) timesAndNames[i + 1]));
        }
        return track;
    }

    private static FX fx(List<? extends IFXObject> objects, List<Track> tracks) {
        FX fx = new FX();
        fx.getFxData().objects().addAll(objects);
        fx.getFxData().timeline().tracks().addAll(tracks);
        return fx;
    }

    /**
     * Emits one particle per tick at a constant rate, with at most 8 alive at once. The lifetime
     * decides how long remnants last after emission stops.
     */
    private static ParticleEmitter emitter(String name, UUID id, int lifetime) {
        var emitter = named(new ParticleEmitter(), name, id);
        ParticleConfig config = emitter.config;
        config.setLooping(true);
        config.setDuration(40);
        config.setStartLifetime(NumberFunction.constant(lifetime));
        config.setMaxParticles(8);
        config.emission.setEmissionRate(NumberFunction.constant(1));
        return emitter;
    }

    /**
     * The id goes on the transform because the runtime's objects map is keyed by it, and object()
     * looks objects up there.
     */
    private static <T extends IFXObject> T named(T object, String name, UUID id) {
        object.setName(name);
        object.transform()._setInternalID(id);
        return object;
    }

    /**
     * nameUUIDFromBytes is deterministic, so the same name always gives the same UUID, and the
     * prefix keeps these ids apart from other names.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("timeline_stop_freeze/" + name).getBytes());
    }

    // -- steps ---------------------------------------------------------------------------

    private static void play(TestContext ctx, FX fx) {
        // Stopping first keeps a single live executor, so the listener's identity check matches
        // only the effect just started.
        stop(ctx);
        var player = ctx.requirePlayer();
        var executor = new BlockEffectExecutor(fx, player.level(),
                player.blockPosition().relative(player.getDirection(), 5));
        executor.setOffset(0, 1.5, 0);
        executor.setAllowMulti(true);
        ctx.put("executor", executor);
        executor.start();
        // The runtime is read after start, so runtime() and the listener use the runtime that this
        // start produced.
        ctx.put("runtime", executor.getRuntime());
    }

    private static void stop(TestContext ctx) {
        var executor = (BlockEffectExecutor) ctx.get("executor");
        // The null checks cover a stop before any play and an executor that has no runtime.
        if (executor != null && executor.getRuntime() != null) {
            executor.getRuntime().destroy(true);
        }
        // Removing the executor makes the listener ignore any late signals from the old effect;
        // "runtime" stays in place until the next play.
        ctx.state().remove("executor");
    }

    private static void listen(TestContext ctx) {
        var fired = new ConcurrentHashMap<String, Integer>();
        ctx.put("fired", fired);
        // Only signals from the current executor are counted. A "kill" signal destroys the runtime
        // with draining from inside signal dispatch.
        PhotonSignals.Listener listener = (effect, channel, name, data, time) -> {
            if (effect != null && effect == ctx.get("executor")) {
                fired.merge(name, 1, Integer::sum);
                if ("kill".equals(name)) ((FXRuntime) ctx.get("runtime")).destroy(false);
            }
        };
        PhotonSignals.register(listener);
        ctx.put("listener", listener);
    }

    @SuppressWarnings("unchecked")
    private static int fired(TestContext ctx, String name) {
        // Names that never fired count as 0.
        return (int) ((Map<String, Integer>) ctx.get("fired")).getOrDefault(name, 0);
    }

    @SuppressWarnings("unchecked")
    private static int total(TestContext ctx, String prefix) {
        // Sums every name that starts with the prefix; for example, "w" covers w5, w15, w25 and
        // w35.
        return ((Map<String, Integer>) ctx.get("fired")).entrySet().stream()
                .filter(e -> e.getKey().startsWith(prefix)).mapToInt(Map.Entry::getValue).sum();
    }

    @SuppressWarnings("unchecked")
    private static List<TimelineSoundInstance> playing(TestContext ctx) {
        // Reads the timeline player's private audio map through reflection. Sounds already flagged
        // stopRequested are left out, so a sound that is fading out does not count as playing.
        var sounds = (Map<?, TimelineSoundInstance>) ctx.getField(runtime(ctx).timelinePlayer, "audioInstances");
        return sounds.values().stream()
                .filter(sound -> !(boolean) ctx.getField(sound, "stopRequested")).toList();
    }

    // -- reads ---------------------------------------------------------------------------

    private static FXRuntime runtime(TestContext ctx) {
        return (FXRuntime) ctx.get("runtime");
    }

    private static double clock(TestContext ctx) {
        return runtime(ctx).timelinePlayer.localTime();
    }

    private static long gameTime(TestContext ctx) {
        // Game time keeps ticking whatever the effect's rate, so waits based on it still end when
        // the clock is frozen or stopped.
        return ctx.requirePlayer().level().getGameTime();
    }

    private static IFXObject object(TestContext ctx, UUID id) {
        var object = runtime(ctx).objects.get(id);
        // A missing object fails the step here, so the callers' casts always see an object.
        ctx.require("object " + id + " is in the runtime", object != null);
        return object;
    }

    private static String describe(ParticleEmitter emitter) {
        return (emitter.isActive() ? "active, " : "inactive, ") + emitter.getParticleAmount() + " particles";
    }
}
