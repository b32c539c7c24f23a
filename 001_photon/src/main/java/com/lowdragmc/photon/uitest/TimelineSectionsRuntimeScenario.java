/*
 * Builds effect fixtures in code, plays them through a block executor five blocks in front of the
 * player, and checks the section state, timeline clock and emitters of the resulting FXRuntime
 * between ticks. The define method chains steps, waits and tick pauses. Each play call first stops
 * the previous effect and clears the signal counts, then stores the executor and runtime in the
 * test context, where every helper reads them back. A listener registered early counts signals by
 * name, but only those from the current executor. The nested-instance case writes circle and
 * holder files to disk and loads the holder by id, and teardown stops the effect, unregisters the
 * listener and deletes the fixture root.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.timeline.Clip;
import com.lowdragmc.photon.client.fx.timeline.PhotonSignals;
import com.lowdragmc.photon.client.fx.timeline.SectionControl;
import com.lowdragmc.photon.client.fx.timeline.Signal;
import com.lowdragmc.photon.client.fx.timeline.SignalTrack;
import com.lowdragmc.photon.client.fx.timeline.TimelineSection;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.NbtIo;

/**
 * Plays circle, charge and holder FX and steps through the section control of
 * {@code FXRuntime}: repeating sections, jumps, queued requests, advancing, a section that ends
 * the timeline, the release section played on a gentle stop, the start section, the section
 * command, and the sections of a nested instance.
 */
@LDLRegisterClient(name = "timeline_sections_runtime", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class TimelineSectionsRuntimeScenario implements UIScenario {

    // The fixture root. Each run writes its files to a fresh directory beneath it, and the
    // whole root is deleted on teardown.
    private static final String ROOT = "uitest_sections";
    /**
     * Starts as the root and is reassigned by writeFixtures. Both write and the holder-loading
     * step read it, so the holder can only be loaded after writeFixtures has run in the same
     * scenario.
     */
    private static String dir = ROOT;

    // Stable ids make the objects addressable from the runtime's object map.
    private static final UUID BASE = id("base");
    private static final UUID APPEAR = id("appear");
    private static final UUID IDLE = id("idle");
    private static final UUID RUNES = id("runes");
    private static final UUID PULSE = id("pulse");
    private static final UUID VANISH = id("vanish");
    private static final UUID FIZZLE = id("fizzle");
    private static final UUID BLAST = id("blast");
    /**
     * The nested instance in the holder carries this id. Objects inside that instance are keyed in
     * the runtime map by this id xor'd with their own ids.
     */
    private static final UUID I = id("i");

    @Override
    public void define(ScenarioBuilder s) {
        // Both the current pitch and the previous-tick pitch are zeroed, so the interpolated view
        // is level at once rather than easing in from the old angle.
        s.step("look straight ahead", ctx -> {
                    var p = ctx.requirePlayer();
                    p.setXRot(0f);
                    p.xRotO = 0f;
                })
                .step("listen to signals", TimelineSectionsRuntimeScenario::listen)

                // -- a repeating section, a jump, a queued request and advancing --
                .step("play the circle: Appear, Idle (forever), Vanish (release)",
                        ctx -> play(ctx, circle(), null))
                .timeoutMs(20_000)
                .waitUntil("Idle has looped three times",
                        ctx -> runtime(ctx).sections().pass() >= 3)
                .step("Idle loops: what spans it carries on, what finished each pass starts over", ctx -> {
                    // Reached only after the wait saw at least three passes, so the age bounds
                    // below compare one or more restarts against the effect's total running time.
                    var sections = runtime(ctx).sections();
                    ctx.check("in Idle", "Idle".equals(sections.current()), "Idle", sections.current());
                    // Idle repeats 20..60 of the timeline; the clock is inside it.
                    ctx.check("the clock stays inside Idle", clock(ctx) >= 20 && clock(ctx) < 60,
                            "[20, 60)", clock(ctx));
                    // Spans every section, so it is never told to start over and plays on.
                    ctx.check("the base spanning every section never restarted",
                            emitter(ctx, BASE).getAge() > 120, "> 120", emitter(ctx, BASE).getAge());
                    // Spans Idle and keeps its own phase across each loop.
                    ctx.check("the idle loop spanning Idle never restarted",
                            emitter(ctx, IDLE).getAge() > 100, "> 100", emitter(ctx, IDLE).getAge());
                    // Playing once, starting when Idle starts, finished and told to begin again.
                    ctx.check("the one-shot runes started over this pass",
                            emitter(ctx, RUNES).getAge() < 40, "< 40", emitter(ctx, RUNES).getAge());
                    // The same, but opted into each pass so the loop has a heartbeat.
                    ctx.check("the pulse set to restart every pass did",
                            emitter(ctx, PULSE).getAge() < 40, "< 40", emitter(ctx, PULSE).getAge());
                    // The loop signal sits at Idle's start, so it fires on every pass; the vanish
                    // signal is never reached while Idle repeats.
                    ctx.check("Idle's signal fired every pass", fired(ctx, "loop") >= 3, ">= 3", fired(ctx, "loop"));
                    // Counts come from the listener map, which play clears, so this only sees
                    // signals from the current circle.
                    ctx.check("Vanish's start never fired", fired(ctx, "vanish") == 0, 0, fired(ctx, "vanish"));
                    // Vanish's first clip ended at 10.
                    ctx.check("the vanish emitter is off since its flash at the start",
                            !emitter(ctx, VANISH).isActive(), "inactive", "active");
                })

                .step("jump to Vanish", ctx ->
                        ctx.check("accepted", runtime(ctx).sections().jumpTo("Vanish"), true, false))
                .ticks(3)
                .step("Vanish plays, the idle loop drains, the base carries on", ctx -> {
                    // The three ticks before this step give the runtime time to apply the jump and
                    // start Vanish's clips.
                    ctx.check("in Vanish", "Vanish".equals(runtime(ctx).sections().current()),
                            "Vanish", runtime(ctx).sections().current());
                    // The second Vanish clip, starting at 60, is what reactivates the emitter
                    // after the flash at the start.
                    ctx.check("Vanish started", emitter(ctx, VANISH).isActive(), "active", "inactive");
                    // The idle clip exits by draining, so its emitter winds down instead of stopping.
                    ctx.check("the idle loop drains, not cut",
                            emitter(ctx, IDLE).isActive() && emitter(ctx, IDLE).isWindingDown(),
                            "active, winding down", emitter(ctx, IDLE).isActive());
                    // The base spans the jump point, so it plays on.
                    ctx.check("the base did not restart", emitter(ctx, BASE).getAge() > 120, "> 120",
                            emitter(ctx, BASE).getAge());
                    // Landing on Vanish's start fires its signal once.
                    ctx.check("Vanish's start fired once",
                            fired(ctx, "vanish") == 1, 1, fired(ctx, "vanish"));
                    // Already in the release section, so a release is refused.
                    ctx.check("a release after reaching it does nothing",
                            !runtime(ctx).sections().release(), false, true);
                })
                .timeoutMs(20_000)
                .waitUntil("the effect finishes after Vanish", ctx -> runtime(ctx).isFinished())

                .step("play the circle again and queue Vanish in Idle",
                        ctx -> play(ctx, circle(), null))
                .waitUntil("in Idle", ctx -> clock(ctx) >= 25)
                .step("queue", ctx ->
                        ctx.check("accepted", runtime(ctx).sections().queue("Vanish"), true, false))
                .ticks(3)
                .step("the pass in progress plays out", ctx ->
                        ctx.check("still Idle", "Idle".equals(runtime(ctx).sections().current()),
                                "Idle", runtime(ctx).sections().current()))
                .timeoutMs(20_000)
                .waitUntil("Vanish at the seam",
                        ctx -> "Vanish".equals(runtime(ctx).sections().current()))
                .step("it came in at Vanish's start", ctx ->
                        ctx.check("at 60", clock(ctx) >= 60 && clock(ctx) < 62, "60", clock(ctx)))

                .step("play the circle again and advance in Idle", ctx -> play(ctx, circle(), null))
                .waitUntil("in Idle", ctx -> clock(ctx) >= 25)
                .step("advance", ctx ->
                        ctx.check("accepted", runtime(ctx).sections().advance(), true, false))
                .timeoutMs(20_000)
                .waitUntil("Idle stops repeating",
                        ctx -> "Vanish".equals(runtime(ctx).sections().current()))
                .step("advancing went on to Vanish, as Idle's then says", ctx ->
                        ctx.check("one pass only", runtime(ctx).sections().pass() == 0,
                                0, runtime(ctx).sections().pass()))

                // -- a section whose then is END stops the timeline --
                .step("play the charge and jump to Fizzle, which ends the timeline", ctx -> {
                    // Playing replaces any earlier effect, so the jump below acts on the new
                    // charge runtime.
                    play(ctx, charge(), null);
                    // The return value is not checked here; the outcome is judged by the clock and
                    // emitters once the timeline finishes.
                    runtime(ctx).sections().jumpTo("Fizzle");
                })
                .timeoutMs(20_000)
                .waitUntil("the timeline ran into Fizzle's end",
                        ctx -> runtime(ctx).timelinePlayer.isFinished())
                .step("Blast, after Fizzle in time, never played", ctx -> {
                    ctx.check("Fizzle played", emitter(ctx, FIZZLE).getAge() > 0,
                            "> 0", emitter(ctx, FIZZLE).getAge());
                    // Its clip lies after Fizzle's end, so nothing may have started it.
                    ctx.check("Blast never started",
                            !emitter(ctx, BLAST).isActive()
                                    && emitter(ctx, BLAST).getParticleAmount() == 0,
                            "inactive", emitter(ctx, BLAST).isActive());
                    // Fizzle runs from 20 and Blast's section starts at 30, so a timeline that
                    // ended at Fizzle's end cannot have a clock past 30.
                    ctx.check("the clock stopped at the end", clock(ctx) <= 30,
                            "<= 30", clock(ctx));
                })

                // -- destroy(false): a stop arrives while the effect is still good --
                .step("play the circle and stop it gently in Idle", ctx -> play(ctx, circle(), null))
                .waitUntil("in Idle", ctx -> clock(ctx) >= 30)
                .step("destroy(false)", ctx -> {
                    // Unlike the stop helper, which passes true, this asks for the gentle stop
                    // that hands control to the release section.
                    runtime(ctx).destroy(false);
                    ctx.check("no longer valid to its owner", !runtime(ctx).isValid(),
                            "invalid", "valid");
                    ctx.check("but playing its release", runtime(ctx).isReleasing(),
                            "releasing", "not");
                    // Stored as a boxed long and unboxed by the cast in the later step.
                    ctx.put("stoppedAt", gameTime(ctx));
                })
                .ticks(3)
                .step("the release section plays", ctx -> {
                    ctx.check("in Vanish", "Vanish".equals(runtime(ctx).sections().current()),
                            "Vanish", runtime(ctx).sections().current());
                    ctx.check("Vanish started", emitter(ctx, VANISH).isActive(), "active", "inactive");
                    // While the release plays, the section control refuses further requests, so
                    // the jump returns false.
                    ctx.check("nothing else is accepted", !runtime(ctx).sections().jumpTo("Idle"), false, true);
                })
                .timeoutMs(20_000)
                .waitUntil("then everything winds down and ends",
                        ctx -> runtime(ctx).isFinished())
                .step("it ended through the release", ctx -> {
                    // Example: a stop at game time 1000 and a finish seen at 1027 gives 27, which
                    // passes the at-least-25 check.
                    var took = gameTime(ctx) - (long) ctx.get("stoppedAt");
                    // Vanish's clip is 25 ticks long.
                    ctx.check("it took at least Vanish's length", took >= 25, ">= 25", took);
                    ctx.check("no longer releasing", !runtime(ctx).isReleasing(), "done", "releasing");
                })

                // -- the start section --
                .step("play the circle from Idle", ctx -> play(ctx, circle(), "Idle"))
                .ticks(2)
                .step("it started in Idle", ctx -> {
                    // The start section was passed through play to the executor, so the timeline
                    // begins at Idle's start, 20, skipping Appear's 0..20.
                    ctx.check("in Idle", "Idle".equals(runtime(ctx).sections().current()),
                            "Idle", runtime(ctx).sections().current());
                    // The section before it never played.
                    ctx.check("Appear never played",
                            !emitter(ctx, APPEAR).isActive() && emitter(ctx, APPEAR).getAge() == 0,
                            "never", emitter(ctx, APPEAR).getAge());
                    // The idle clip covers 20..60, so starting at 20 activates it immediately.
                    ctx.check("the idle loop runs", emitter(ctx, IDLE).isActive(), "active", "inactive");
                })

                // -- the section command, and a nested instance's own sections --
                .step("play the circle on a block and jump by command",
                        ctx -> play(ctx, circle(), null))
                .waitUntil("in Idle", ctx -> clock(ctx) >= 25)
                .step("/photon fx section block <pos> jump Vanish", ctx -> {
                    // The executor saved by play holds the block position it was placed at, which
                    // the command needs to address this effect.
                    var pos = ((BlockEffectExecutor) ctx.get("executor")).pos;
                    // The command goes out through the player's connection, so it takes a round
                    // trip; the eight ticks below leave room for it.
                    ctx.requirePlayer().connection.sendCommand("photon fx section block %d %d %d jump Vanish"
                            .formatted(pos.getX(), pos.getY(), pos.getZ()));
                })
                .ticks(8)
                .step("it jumped at once, long before Idle's seam", ctx ->
                        ctx.check("in Vanish", "Vanish".equals(runtime(ctx).sections().current()),
                                "Vanish", runtime(ctx).sections().current()))

                .step("write a holder with the circle in it", TimelineSectionsRuntimeScenario::writeFixtures)
                .step("play the holder", ctx -> {
                    // Resolves under the fresh directory set by writeFixtures; the cache was
                    // cleared there, so this reads the new file.
                    var fx = FXHelper.getFX(Photon.id(dir + "/holder"));
                    ctx.require("the holder loads", fx != null);
                    // play stores the holder's runtime, so runtime(ctx) now refers to the holder,
                    // and the circle is reached through instanceSections.
                    play(ctx, fx, null);
                })
                .timeoutMs(20_000)
                .waitUntil("the circle inside is in Idle",
                        ctx -> "Idle".equals(instanceSections(ctx).current()))
                .step("the instance takes requests for its own sections", ctx ->
                        ctx.check("queue accepted", instanceSections(ctx).queue("Idle"), true, false))
                // The holder has no release of its own; the circle inside plays its own release.
                .step("stop the holder gently: it has no release of its own", ctx -> {
                    // The holder's timeline has no tracks or sections, so it has no release of its
                    // own to play.
                    runtime(ctx).destroy(false);
                })
                .ticks(3)
                .step("the circle inside plays its own release", ctx -> {
                    // Three ticks after the gentle stop, the inner circle should have switched to
                    // its own release section.
                    ctx.check("the circle is in Vanish",
                            "Vanish".equals(instanceSections(ctx).current()),
                            "Vanish", instanceSections(ctx).current());
                    // The instance's objects carry ids xor'd with the instance's own id.
                    var v = emitter(ctx, InstanceIds.xor(I, VANISH));
                    // The age bound holds only if the inner Vanish emitter was restarted by the
                    // stop, not carried on from the flash at the start.
                    ctx.check("its Vanish started again, fresh",
                            v.isActive() && v.getAge() < 8, "active, age < 8", v.getAge());
                })
                .timeoutMs(20_000)
                .waitUntil("and then it all ends", ctx -> runtime(ctx).isFinished())

                .step("stop", TimelineSectionsRuntimeScenario::stop);

        // Runs even when a step fails. Each action checks for missing state, so it works whichever
        // steps were reached.
        s.teardown("stop and delete the fixtures", ctx -> {
            stop(ctx);
            var listener = (PhotonSignals.Listener) ctx.get("listener");
            if (listener != null) PhotonSignals.unregister(listener);
            // The whole fixture root, including this run's directory and any older one.
            deleteTree(new File(LDLib2.getAssetsDir(), "photon/fx/" + ROOT));
            FXHelper.clearCache();
        });
    }

    // =====================================================================
    // Fixtures
    // =====================================================================

    /// Appear, then Idle repeating forever, then Vanish as the release section. The base spans
    /// every section, the idle loop drains on exit, the runes play once per pass and the pulse
    /// restarts at each seam.
    private static FX circle() {
        // Arguments are name, id, whether it loops, and particle lifetime in ticks.
        var base = emitter("base", BASE, true, 20);
        var appear = emitter("appear", APPEAR, false, 10);
        var idle = emitter("idle", IDLE, true, 20);
        var runes = emitter("runes", RUNES, false, 5);
        // Overrides the helper's duration of 40, so the one-shot finishes well within Idle's
        // 40-tick pass and is restarted on the next one.
        runes.config.setDuration(10);
        var pulse = emitter("pulse", PULSE, true, 10);
        var vanish = emitter("vanish", VANISH, false, 10);
        // Vanish gets the same shorter duration, so its first flash is over before Idle begins.
        vanish.config.setDuration(10);

        Track control = PhotonTrackTypes.CONTROL.create();
        // Clips take a start and a length. This one spans 0..90, covering Appear, Idle and
        // Vanish's 60..85, which is why the base never restarts.
        control.clips().add(new Clip(0, 90, 1f).targetId(BASE));
        control.clips().add(new Clip(0, 20, 1f).targetId(APPEAR));
        control.clips().add(new Clip(20, 40, 1f).targetId(IDLE).exitMode(Clip.ExitMode.DRAIN));
        control.clips().add(new Clip(20, 40, 1f).targetId(RUNES));
        control.clips().add(new Clip(20, 40, 1f).targetId(PULSE).seamMode(Clip.SeamMode.RESTART));
        // This early flash over 0..10 is why the Vanish emitter is already inactive while Idle
        // repeats.
        control.clips().add(new Clip(0, 10, 1f).targetId(VANISH));
        control.clips().add(new Clip(60, 25, 1f).targetId(VANISH));

        var signals = (SignalTrack) PhotonTrackTypes.SIGNAL.create();
        signals.displayName("circle");
        // The signal times match the starts of Idle and Vanish, so they fire on entering those
        // sections.
        signals.signals().add(new Signal(20, "loop"));
        signals.signals().add(new Signal(60, "vanish"));

        var fx = fx(List.of(base, appear, idle, runes, pulse, vanish), List.of(control, signals));
        var timeline = fx.getFxData().timeline();
        timeline.sections().add(new TimelineSection("Appear", 0));
        // The scenario treats this section as repeating until it is advanced, jumped or released;
        // the first wait relies on it looping at least three times.
        timeline.sections().add(new TimelineSection("Idle", 20).repeat(0));
        timeline.sections().add(new TimelineSection("Vanish", 60));
        // This is the section a gentle destroy switches to, and the one that refuses a later
        // release request.
        timeline.releaseSection("Vanish");
        return fx;
    }

    /// Fizzle ends the timeline, and Blast sits after it in time.
    private static FX charge() {
        var fizzle = emitter("fizzle", FIZZLE, false, 5);
        var blast = emitter("blast", BLAST, false, 5);

        Track control = PhotonTrackTypes.CONTROL.create();
        // Fizzle's clip fills 20..30 and Blast's fills 30..40, each lying exactly inside its own
        // section.
        control.clips().add(new Clip(20, 10, 1f).targetId(FIZZLE));
        control.clips().add(new Clip(30, 10, 1f).targetId(BLAST));

        var fx = fx(List.of(fizzle, blast), List.of(control));
        var timeline = fx.getFxData().timeline();
        timeline.sections().add(new TimelineSection("Start", 0));
        // This section would repeat, but the step jumps to Fizzle right after play, so its clips
        // never matter.
        timeline.sections().add(new TimelineSection("Charge", 10).repeat(0));
        // END makes the timeline stop at Fizzle's end instead of going on to Blast at 30.
        timeline.sections().add(new TimelineSection("Fizzle", 20).then(TimelineSection.Then.END));
        timeline.sections().add(new TimelineSection("Blast", 30));
        return fx;
    }

    /**
     * Writes two files under a fresh directory: the circle, and a holder whose only object is an
     * instance of that circle.
     */
    private static void writeFixtures(TestContext ctx) {
        // Tree deletion is best-effort, so each run writes to a fresh directory.
        dir = ROOT + "/" + Long.toString(System.nanoTime() & 0xffffffL, 36);
        // The disk has changed under whatever was cached at these ids.
        FXHelper.clearCache();
        try {
            write("circle", circle());

            // Points at the circle file just written in the same directory.
            var instance = new FXInstanceObject(Photon.id(dir + "/circle"));
            instance.setName("i");
            // Gives the instance the fixed id I, so instanceSections can find it and the xor'd ids
            // of its objects can be predicted.
            instance.transform()._setInternalID(I);
            // No tracks, so the holder's timeline has no sections and no release section.
            write("holder", fx(List.of(instance), List.of()));
        } catch (IOException e) {
            // Wrapped as unchecked so it can be thrown from the step lambda, which cannot declare
            // IOException; the step then fails.
            throw new IllegalStateException("could not write the fixtures", e);
        }
    }

    /**
     * Serializes the effect, stamps the editor's format version into the tag, and writes
     * gzip-compressed NBT to the assets path for the current directory. Parent directories are
     * created first.
     */
    private static void write(String name, FX fx) throws IOException {
        var tag = fx.serializeNBT(Platform.getFrozenRegistry());
        tag.putInt("version", FXProject.VERSION);
        var file = new File(LDLib2.getAssetsDir(), "photon/fx/" + dir + "/" + name + ".fx");
        Files.createDirectories(file.getParentFile().toPath());
        NbtIo.writeCompressed(tag, file.toPath());
    }

    /**
     * Wraps the given objects and timeline tracks in a new effect. Sections and a release section
     * are added by the callers afterwards.
     */
    private static FX fx(List<? extends IFXObject> objects, List<Track> tracks) {
        var fx = new FX();
        fx.getFxData().objects().addAll(objects);
        fx.getFxData().timeline().tracks().addAll(tracks);
        return fx;
    }

    /// Looping ones run until the test stops them; the one-shots play once and finish.
    private static ParticleEmitter emitter(String name, UUID id, boolean looping, int lifetime) {
        // Every emitter gets a duration of 40, at most 20 particles and one particle per emission
        // unit; only looping, lifetime, name and id differ.
        var emitter = new ParticleEmitter();
        emitter.setName(name);
        // The id is set on the transform, which is where the runtime's object map keys come from.
        emitter.transform()._setInternalID(id);
        var config = emitter.config;
        config.setLooping(looping);
        config.setDuration(40);
        config.setStartLifetime(NumberFunction.constant(lifetime));
        config.setMaxParticles(20);
        config.emission.setEmissionRate(NumberFunction.constant(1));
        return emitter;
    }

    private static UUID id(String name) {
        // Name-based UUIDs are derived from a hash of the bytes, so the same name gives the same
        // id on every run.
        return UUID.nameUUIDFromBytes(("timeline_sections_runtime/" + name).getBytes());
    }

    // =====================================================================
    // Runtime plumbing
    // =====================================================================

    private static void play(TestContext ctx, FX fx, String startSection) {
        // Destroys any earlier effect at once and forgets its executor. The counts are then
        // cleared, so signal checks see only the new effect. listen must have run first, or the
        // fired map is missing.
        stop(ctx);
        ((Map<?, ?>) ctx.get("fired")).clear();
        var player = ctx.requirePlayer();
        // The executor sits on the block five blocks ahead in the player's facing direction,
        // raised by 1.5.
        var executor = new BlockEffectExecutor(fx, player.level(), player.blockPosition().relative(player.getDirection(), 5));
        executor.setOffset(0, 1.5, 0);
        executor.setAllowMulti(true);
        // Null means no start section is requested; the circle then plays from Appear at 0.
        executor.setStartSection(startSection);
        ctx.put("executor", executor);
        // The executor is stored before starting, so signals fired during start already match the
        // listener's executor check.
        executor.start();
        // Read after start, since the runtime is taken from the started executor.
        ctx.put("runtime", executor.getRuntime());
    }

    /**
     * A hard stop of the current runtime, if any. Only the executor entry is removed, so the
     * runtime entry keeps pointing at the destroyed runtime until the next play.
     */
    private static void stop(TestContext ctx) {
        var executor = (BlockEffectExecutor) ctx.get("executor");
        if (executor != null && executor.getRuntime() != null) {
            executor.getRuntime().destroy(true);
        }
        ctx.state().remove("executor");
    }

    private static void listen(TestContext ctx) {
        var fired = new ConcurrentHashMap<String, Integer>();
        ctx.put("fired", fired);
        // Scoped to this scenario's effect, so signals from other effects cannot
        // pollute the checks; counted by name.
        var listener = (PhotonSignals.Listener) (effect, channel, name, data, time) -> {
            // Compared by identity with whatever executor is stored when the signal arrives, so
            // late signals from a replaced or stopped effect are dropped.
            if (effect != null && effect == ctx.get("executor")) fired.merge(name, 1, Integer::sum);
        };
        PhotonSignals.register(listener);
        ctx.put("listener", listener);
    }

    private static int fired(TestContext ctx, String name) {
        // Names that never fired count as zero rather than null.
        return ((Map<String, Integer>) ctx.get("fired")).getOrDefault(name, 0);
    }

    private static FXRuntime runtime(TestContext ctx) {
        return (FXRuntime) ctx.get("runtime");
    }

    private static double clock(TestContext ctx) {
        // This is the timeline's local time, in the units the checks compare against the clip and
        // section times, such as 20 and 60.
        return runtime(ctx).timelinePlayer.localTime();
    }

    /// Game time, so the release-timing check counts ticks.
    private static long gameTime(TestContext ctx) {
        return ctx.requirePlayer().level().getGameTime();
    }

    /// Looked up from the runtime's object map by id on every call.
    private static ParticleEmitter emitter(TestContext ctx, UUID id) {
        // Looked up by id each time, and the step fails through require if the object is missing
        // or not an emitter.
        var object = runtime(ctx).objects.get(id);
        ctx.require("object " + id + " is in the runtime", object instanceof ParticleEmitter);
        return (ParticleEmitter) object;
    }

    private static SectionControl instanceSections(TestContext ctx) {
        // The holder runtime keys the instance by I, as set in writeFixtures.
        var object = runtime(ctx).objects.get(I);
        ctx.require("the instance is in the runtime", object instanceof FXInstanceObject);
        // The nested instance exposes its own section control, separate from the holder runtime's
        // sections.
        var sections = ((FXInstanceObject) object).sections();
        ctx.require("the instance has a timeline", sections != null);
        return sections;
    }

    /// Deletion is allowed to fail silently.
    private static void deleteTree(File root) {
        if (!root.exists()) return;
        try (var walk = Files.walk(root.toPath())) {
            // Reverse order visits children before their parents, so each directory is empty by
            // the time its delete is tried; each delete result is ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {}
    }
}
