/*
 * Boots the client once, builds a small sectioned effect, plays it through a BlockEffectExecutor
 * at a block position, advances it by running game ticks, and asserts its section, signal and
 * lifetime state. Tests that listen register `listener`, which appends "channel:name" strings to
 * `heard`. After each test, `clean` unregisters it, force-destroys whatever is still in
 * `BlockEffectExecutor.CACHE` and runs one tick. Each play uses its own position, because `play`
 * expects its executor to be the only entry under that position.
 */
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.fx.timeline.*;
import com.lowdragmc.photon.client.gameobject.EmptyFXObject;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Effects played by executors in the started game, advanced by its ticks. */
public class EffectPlaybackTest {
    static Minecraft mc;
    /**
     * A fresh list per test, since JUnit creates a new test instance for each test method by
     * default.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Records only the channel and the signal name. The signal track's display name "beat" shows
     * up as the channel, giving "beat:ping".
     */
    final PhotonSignals.Listener listener = (effect, channel, name, data, time) -> heard.add(channel + ":" + name);

    @BeforeAll
    static void boot() {
        // The booted game is shared by every test in the class, so state left in it carries over
        // unless `clean` removes it.
        mc = ConsoleLauncher.boot(message -> {});
    }

    @AfterEach
    void clean() {
        PhotonSignals.unregister(listener);
        // Forced destruction stops effects that a test left running. The tick that follows lets
        // the game drop them from CACHE, as the forced-destroy test expects after a single tick.
        BlockEffectExecutor.CACHE.values().forEach(list -> list.forEach(e -> e.getRuntime().destroy(true)));
        ticks(1);
    }

    static void ticks(int n) {
        // Section times and clip ranges in these tests are counted in these ticks, one `runTick`
        // per tick.
        for (int i = 0; i < n; i++) mc.runTick();
    }

    /** intro [0,20) once, loop [20,40) forever, outro [40,60) then end; a signal at 25; an object gated over [0,60). */
    public static FX sectioned() {
        var fx = new FX();
        var body = new EmptyFXObject();
        body.setName("body");
        fx.getFxData().objects().add(body);
        var timeline = fx.getFxData().timeline();
        var track = new Track().targetId(body.id());
        // One clip over the whole 60 ticks keeps the object gated on in every section.
        track.clips().add(new Clip(0, 60, 1));
        var signals = new SignalTrack();
        signals.displayName("beat");
        // Tick 25 lies inside the loop [20,40), so the signal fires once on each loop pass, at 25,
        // 45, 65 and so on.
        signals.signals().add(new Signal(25, "ping"));
        timeline.tracks().addAll(List.of(track, signals));
        timeline.sections().add(new TimelineSection("intro", 0));
        timeline.sections().add(new TimelineSection("loop", 20).repeat(0));
        timeline.sections().add(new TimelineSection("outro", 40).then(TimelineSection.Then.END));
        // Marks the outro as the section that `release()` and a gentle destroy lead to.
        timeline.releaseSection("outro");
        return fx;
    }

    static FXRuntime play(FX fx, BlockPos pos) {
        var executor = new BlockEffectExecutor(fx, mc.level, pos);
        executor.start();
        // The new executor must be the only one cached at `pos`, so each play needs a position no
        // other running effect uses.
        assertEquals(List.of(executor), BlockEffectExecutor.CACHE.get(pos));
        return executor.getRuntime();
    }

    @Test
    void sectionsRunIntroThenLoopAndSignalsOncePerPass() {
        PhotonSignals.register(listener);
        var pos = new BlockPos(0, 64, 0);
        FXRuntime runtime = play(sectioned(), pos);
        ticks(10);
        assertEquals("intro", runtime.sections().current());
        assertTrue(runtime.objects.values().iterator().next().isActive(), "inside its clip");
        ticks(20);
        assertEquals("loop", runtime.sections().current());
        assertEquals(List.of("beat:ping"), heard);
        // At tick 70 the loop has started at 20, 40 and 60, and the signal has fired at 25, 45 and
        // 65, so `pass()` reads 2 and three pings are heard.
        ticks(40);
        assertEquals("loop", runtime.sections().current(), "the loop repeats");
        assertEquals(2, runtime.sections().pass());
        assertEquals(List.of("beat:ping", "beat:ping", "beat:ping"), heard, "one signal per pass");
        assertFalse(runtime.isFinished());
    }

    @Test
    void jumpQueueAdvanceAndReleaseMoveTheClock() {
        PhotonSignals.register(listener);
        FXRuntime jumped = play(sectioned(), new BlockPos(1, 64, 0));
        ticks(5);
        // Jumping at tick 5 skips past the signal at 25. A jump to an unknown section name returns
        // false.
        assertTrue(jumped.sections().jumpTo("outro"));
        assertFalse(jumped.sections().jumpTo("nowhere"));
        ticks(1);
        assertEquals("outro", jumped.sections().current());
        assertTrue(heard.isEmpty(), "a seek over the signal sends nothing");
        // The outro is 20 ticks long and ends with END, so after 20 more ticks the runtime is
        // finished and its executor has left CACHE.
        ticks(20);
        assertTrue(jumped.isFinished(), "outro ends the timeline");
        assertNull(BlockEffectExecutor.CACHE.get(new BlockPos(1, 64, 0)));
        assertFalse(jumped.sections().advance(), "controls do nothing once finished");

        FXRuntime queued = play(sectioned(), new BlockPos(2, 64, 0));
        // The queue is placed at tick 25, in the loop. At tick 35 the loop is still playing; by
        // tick 41 the loop's seam at 40 has passed and the intro is playing.
        ticks(25);
        assertTrue(queued.sections().queue("intro"));
        ticks(10);
        assertEquals("loop", queued.sections().current(), "a queue waits for the seam");
        ticks(6);
        assertEquals("intro", queued.sections().current());

        FXRuntime advanced = play(sectioned(), new BlockPos(3, 64, 0));
        ticks(25);
        assertTrue(advanced.sections().advance());
        // Advance is called at tick 25, so the loop finishes its pass at 40 and the outro is
        // current at 41.
        ticks(16);
        assertEquals("outro", advanced.sections().current(), "advance leaves the loop after this pass");

        FXRuntime released = play(sectioned(), new BlockPos(4, 64, 0));
        ticks(25);
        assertTrue(released.sections().release());
        assertTrue(released.sections().isReleased());
        assertFalse(released.sections().release(), "only once");
        // Release, like advance, waits for the loop's seam at 40. A second `release()` returns
        // false.
        ticks(16);
        assertEquals("outro", released.sections().current());
    }

    @Test
    void gentleDestroyPlaysTheReleaseAndDrainsForcedEndsAtOnce() {
        var gentlePos = new BlockPos(5, 64, 0);
        FXRuntime gentle = play(sectioned(), gentlePos);
        ticks(25);
        // A gentle destroy at tick 25 marks the runtime as releasing but keeps it alive and
        // cached. At tick 30 it is still running; at 41 it has moved to the outro; at 66 it has
        // played the whole outro and left CACHE.
        gentle.destroy(false);
        assertTrue(gentle.isReleasing());
        ticks(5);
        assertFalse(gentle.isFinished());
        assertNotNull(BlockEffectExecutor.CACHE.get(gentlePos));
        ticks(11);
        assertEquals("outro", gentle.sections().current());
        ticks(25);
        assertTrue(gentle.isFinished(), "ended once the release section was played");
        assertNull(BlockEffectExecutor.CACHE.get(gentlePos));

        var forcedPos = new BlockPos(6, 64, 0);
        FXRuntime forced = play(sectioned(), forcedPos);
        ticks(25);
        // A forced destroy finishes the runtime at once, before any tick. The executor is gone
        // from CACHE only after the next tick.
        forced.destroy(true);
        assertTrue(forced.isFinished());
        assertFalse(forced.objects.values().iterator().next().isActive() && ((EmptyFXObject) forced.objects.values().iterator().next()).isAlive());
        ticks(1);
        assertNull(BlockEffectExecutor.CACHE.get(forcedPos));
    }

    @Test
    void nestedInstanceTimelinePlaysWithTheOuterOne() throws IOException {
        var inner = sectioned();
        var innerId = Identifier.fromNamespaceAndPath("photon", "test/nested_inner");
        // The inner effect is written to a file, and the outer effect places it by id.
        // `clearCache` makes `getFX` read the freshly written files.
        EffectFilesTest.write(innerId, inner.serializeNBT(Platform.getFrozenRegistry()));
        var outerId = Identifier.fromNamespaceAndPath("photon", "test/nested_outer");
        EffectFilesTest.write(outerId, EffectFilesTest.outer(UUID.randomUUID(), innerId, new net.minecraft.nbt.CompoundTag()));
        FXHelper.clearCache();
        FX outer = FXHelper.getFX(outerId);
        assertNotNull(outer);

        FXRuntime runtime = play(outer, new BlockPos(7, 64, 0));
        var instance = (FXInstanceObject) runtime.objects.values().stream().filter(o -> o instanceof FXInstanceObject).findFirst().orElseThrow();
        // At tick 30 the inner timeline is in its loop, just as a standalone play would be.
        // Jumping it to the outro and then running 25 more ticks ends it, and the outer runtime
        // finishes only after that.
        ticks(30);
        assertTrue(instance.isTimelinePlaying());
        assertEquals("loop", instance.sections().current());
        assertTrue(instance.sections().jumpTo("outro"));
        ticks(2);
        assertEquals("outro", instance.sections().current());
        assertFalse(runtime.isFinished(), "the outer effect lives while its instance plays");
        ticks(25);
        assertFalse(instance.isTimelinePlaying());
        assertTrue(runtime.isFinished());
    }

    /** An emitter gated by a clip over [0, 10) that leaves by {@code exit}, in a timeline 40 ticks long. */
    static FXRuntime gatedEmitter(Clip.ExitMode exit, BlockPos pos) {
        // Only the emitter shown here is taken from `falling`, as the first object. Physics is
        // switched off for it.
        var fx = com.lowdragmc.photon.client.gameobject.ParticlesTest.falling(2, e -> e.config.physics.setEnable(false));
        var emitter = fx.getFxData().objects().getFirst();
        var spacer = new EmptyFXObject();
        fx.getFxData().objects().add(spacer);
        var gate = new Track().targetId(emitter.id());
        gate.clips().add(new Clip(0, 10, 1).exitMode(exit));
        // The spacer's clip over [0,40) keeps the effect running well past the emitter's gate, so
        // at tick 20 the test can see how each exit mode behaved.
        var whole = new Track().targetId(spacer.id());
        whole.clips().add(new Clip(0, 40, 1));
        fx.getFxData().timeline().tracks().addAll(List.of(gate, whole));
        return play(fx, pos);
    }

    @Test
    void aDrainingClipLetsItsObjectRunOnACutOneStopsIt() {
        var drained = (com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter) gatedEmitter(Clip.ExitMode.DRAIN, new BlockPos(8, 64, 0)).findObject("drops");
        var cut = (com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter) gatedEmitter(Clip.ExitMode.CUT, new BlockPos(9, 64, 0)).findObject("drops");
        // At tick 20, ten ticks after the gate closed: under DRAIN the emitter is still active and
        // winding down, and its first particle is older than 15. Under CUT the emitter is inactive
        // and its particle stopped aging at 10 or less.
        ticks(20);
        assertTrue(drained.isWindingDown());
        assertTrue(drained.isActive());
        assertTrue(drained.getParticles().get("particles").getFirst().getAge() > 15, "its particles live on");
        assertFalse(cut.isActive());
        assertTrue(cut.getParticles().get("particles").getFirst().getAge() <= 10, "its particles stopped with the clip");
    }
}
