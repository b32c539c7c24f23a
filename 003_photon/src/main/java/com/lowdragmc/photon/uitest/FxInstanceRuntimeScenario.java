/*
 * Registers a development-only UI test scenario that writes a set of Photon effect files to disk,
 * loads and plays them, and checks how instance objects place the contents of other effects.
 * writeFixtures runs first: it picks a fresh folder, stores it in the static dir that fx() reads,
 * and writes every source and outer effect there through write and writeTag. The later steps load
 * effects through FXHelper and either inspect the loaded definition or play it with play. play
 * stores the executor and runtime in the TestContext, so the wait conditions and checks can read
 * clocks, objects and sounds from them. Placed objects are found by ids derived with
 * InstanceIds.xor from the instance id and the source object's id, and every fixture id comes from
 * id(), so the writers and the checks agree. The teardown stops whatever is playing, unregisters
 * the signal listener and deletes every run's folder.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.ISceneObject;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonRegistries;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXInstances;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.instance.InstanceRecord;
import com.lowdragmc.photon.client.fx.instance.InstanceTags;
import com.lowdragmc.photon.client.fx.instance.InstanceWriter;
import com.lowdragmc.photon.client.fx.instance.NbtPatch;
import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.AudioClip;
import com.lowdragmc.photon.client.fx.timeline.Clip;
import com.lowdragmc.photon.client.fx.timeline.NestedTimelinePlayer;
import com.lowdragmc.photon.client.fx.timeline.PhotonSignals;
import com.lowdragmc.photon.client.fx.timeline.Signal;
import com.lowdragmc.photon.client.fx.timeline.SignalTrack;
import com.lowdragmc.photon.client.fx.timeline.SpeedTrack;
import com.lowdragmc.photon.client.fx.timeline.TimelineSoundInstance;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.fx.timeline.property.PositionPropertyType;
import com.lowdragmc.photon.client.fx.timeline.property.ScalePropertyType;
import com.lowdragmc.photon.client.gameobject.EmptyFXObject;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Plays effects made of {@link FXInstanceObject}s and checks how their sources are placed, overridden,
 * timed, paused and saved back.
 */
@LDLRegisterClient(name = "fx_instance_runtime", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class FxInstanceRuntimeScenario implements UIScenario {
    // Every fixture is written under this folder, which the teardown deletes.
    private static final String ROOT = "uitest_instance";
    /**
     * Folder of the current run, relative to the effects folder; writeFixtures replaces it with a
     * per-run subfolder of ROOT, so fx() resolves to the right files only after that step has run.
     */
    private static String dir = ROOT;

    /**
     * Name-based UUID, so the same name gives the same id on every call and every run; the
     * fixtures and the checks both call it with the same names and so agree on ids without storing
     * them.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("fx_instance_runtime/" + name).getBytes());
    }

    /**
     * Resource id of a fixture effect in the current run's folder, e.g. fx("outer") points at dir
     * + "/outer", the same path writeTag writes as <dir>/outer.fx under photon/fx.
     */
    private static Identifier fx(String name) {
        return Photon.id(dir + "/" + name);
    }

    // ---- what every effect below is made of -------------------------------------------------------

    private static final UUID B_EMIT = id("b_emit");
    private static final UUID B_LATE = id("b_late");    // activated from 10 in the source
    private static final UUID B_GROUP = id("b_group");
    private static final UUID B_CHILD = id("b_child");   // under b_group
    private static final UUID R_EMIT = id("r_emit");     // the emitter of "rooted"
    private static final UUID K = id("K");               // instance of base, under N
    /**
     * P is the instance of base that carries a record of three overrides and starts only when the
     * outer control clip reaches it at 20.
     */
    private static final UUID P = id("P");
    /**
     * R places base with no record and has the outer activator on its late emitter, so it shows
     * both the source's pristine values and an outer track taking over from the source's.
     */
    private static final UUID R = id("R");
    /**
     * N places "nested", which itself holds the instance K, so its objects' ids are derived twice;
     * the outer effect runs N at half speed.
     */
    private static final UUID N = id("N");
    private static final UUID Q = id("Q");               // in "solo", and nowhere else
    /**
     * M places "absent", a source that checkMissingArrives writes only later.
     */
    private static final UUID M = id("M");
    /**
     * X places paused_src in paused_outer, whose control clip on X ends at 10.
     */
    private static final UUID X = id("X");
    /**
     * Y places paused_src in audio_outer with no outer track, so its sound starts with the effect.
     */
    private static final UUID Y = id("Y");
    /**
     * S, A and T are the instances in slow_outer, anim_outer and restart_outer.
     */
    private static final UUID S = id("S");
    private static final UUID A = id("A");
    private static final UUID T = id("T");
    private static final UUID U = id("U");               // an instance whose source this game cannot all read
    private static final UUID GHOST = id("ghost");
    private static final UUID GHOST2 = id("ghost2");     // under GHOST, holding ur_child
    /**
     * O places pauser_src, inside which I2 places paused_src; the placed I2 is found under
     * InstanceIds.xor(O, I2).
     */
    private static final UUID O = id("O");
    private static final UUID I2 = id("I2");

    /**
     * Sets the display name and the transform's internal id, then returns the same object so it
     * can be built and named in one expression; the type parameter keeps the caller's concrete
     * class, e.g. ParticleEmitter.
     */
    private static <T extends IFXObject> T named(T object, String name, UUID id) {
        object.setName(name);
        object.transform()._setInternalID(id);
        return object;
    }

    /**
     * Builds a small emitter: a looping one lasts 40 with particles living 20, a one-shot lasts 10
     * with particles living 5; both emit at a constant rate of 1 and hold at most 8 particles.
     */
    private static ParticleEmitter emitter(String name, UUID id, boolean looping) {
        ParticleEmitter emitter = named(new ParticleEmitter(), name, id);
        var config = emitter.config;
        config.setLooping(looping);
        config.setDuration(looping ? 40 : 10);
        config.setStartLifetime(NumberFunction.constant(looping ? 20 : 5));
        config.setMaxParticles(8);
        config.emission.setEmissionRate(NumberFunction.constant(1));
        return emitter;
    }

    /**
     * Records the parent only on the child's transform, by the parent's id; the parent object
     * itself is not touched here.
     */
    private static void under(IFXObject child, IFXObject parent) {
        child.transform()._setInternalParentID(parent.id());
    }

    // ---- effects ----------------------------------------------------------------------------------

    /** A signal the listener saw, counted by name and time. */
    private record Fired(UUID instance, String name, double time) {
    }

    /**
     * Steps run in the order given and share state through the TestContext: play stores "executor"
     * and "runtime", listenToSignals stores "fired" and "signals", and later steps store
     * "preload", "pausedSound", "pausedAt", "slowStart", "rateStart" and "rateClock" for the
     * checks that follow them.
     */
    @Override
    public void define(ScenarioBuilder s) {
        // Writing the fixtures must come first, since it sets dir and every fx() call after it
        // depends on that folder; the three checks that follow read loaded definitions only,
        // before anything is played.
        s.step("write the fixtures", FxInstanceRuntimeScenario::writeFixtures)
                .step("the outer effect loads with every instance placed", FxInstanceRuntimeScenario::checkPlaced)
                .step("every kind of object comes back from its source unchanged",
                        FxInstanceRuntimeScenario::checkEveryKind)
                .step("saving a loaded effect writes its records, not what they placed",
                        FxInstanceRuntimeScenario::checkResave)
                .step("look straight ahead", ctx -> {
                    // Pitch is zeroed on both the current and the previous-tick value so the
                    // interpolated view is level at once; the two frames after let that take
                    // effect before the effect is spawned in front of the player.
                    LocalPlayer player = ctx.requirePlayer();
                    player.setXRot(0.0f);
                    player.xRotO = 0.0f;
                })
                .frames(2)
                .step("play the outer effect", ctx -> {
                    // The listener is registered before play so the 'start' signals fired at the
                    // beginning are counted; it compares the firing effect with whatever executor
                    // the context holds when each signal arrives.
                    listenToSignals(ctx);
                    play(ctx, "outer");
                })
                .timeoutMs(20000L)
                .waitUntil("the outer clock reaches 5", ctx -> clock(ctx) >= 5.0)
                .step("at 5: the outer timeline drives what it binds, the rest waits",
                        FxInstanceRuntimeScenario::checkAt5)
                .waitUntil("the outer clock reaches 25", ctx -> clock(ctx) >= 25.0)
                .step("at 25: the control clip started P's timeline at 20; N runs at half speed",
                        FxInstanceRuntimeScenario::checkAt25)
                .waitUntil("the outer clock reaches 37", ctx -> clock(ctx) >= 37.0)
                .step("at 37: P's timeline has reached its activator", FxInstanceRuntimeScenario::checkAt37)
                .waitUntil("the outer clock reaches 70", ctx -> clock(ctx) >= 70.0)
                .step("every instance fired each of its source's signals once", FxInstanceRuntimeScenario::checkSignals)
                .step("stop the outer effect", FxInstanceRuntimeScenario::stop)
                .step("play an effect that is only an instance", ctx -> play(ctx, "solo"))
                .ticks(3)
                .step("it is not finished while its timeline waits to activate what it placed",
                        FxInstanceRuntimeScenario::checkSoloLifecycle)
                .waitUntil("the source root's activator turns what it placed on",
                        ctx -> object(ctx, InstanceIds.xor(Q, R_EMIT)).isActive())
                .ticks(4)
                .step("what it placed was kept in the particle engine while it waited",
                        FxInstanceRuntimeScenario::checkSoloEmitting)
                .timeoutMs(20000L)
                .waitUntil("the effect finishes once its timeline and particles are done",
                        ctx -> runtime(ctx).isFinished())
                .step("it finished after its timeline's end", FxInstanceRuntimeScenario::checkSoloFinished)
                .step("stop the solo effect", FxInstanceRuntimeScenario::stop)
                .step("a missing source loads empty and keeps its record", FxInstanceRuntimeScenario::checkMissing)
                .step("writing the source brings it in", FxInstanceRuntimeScenario::checkMissingArrives)
                .step("a cycle loads without recursing", FxInstanceRuntimeScenario::checkCycle)
                .step("invalidating a source reloads what places it", FxInstanceRuntimeScenario::checkInvalidation)
                .step("preload an effect made of instances, its sources not yet read",
                        FxInstanceRuntimeScenario::checkPreload)
                .timeoutMs(60000L)
                .waitUntil("the preload completes", ctx -> ((CompletableFuture<?>) ctx.get("preload")).isDone())
                .step("the preload placed its instances", FxInstanceRuntimeScenario::checkPreloadDone)
                .step("play an instance whose control clip ends before its source's timeline",
                        ctx -> play(ctx, "paused_outer"))
                .timeoutMs(20000L)
                .waitUntil("its source's sound plays", ctx -> sound(ctx, X) != null)
                .step("remember the sound", ctx -> ctx.put("pausedSound", sound(ctx, X)))
                .waitUntil("the clip ends", ctx -> !((FXInstanceObject) object(ctx, X)).isOuterActive())
                .ticks(2)
                .step("paused, it plays nothing", ctx -> {
                    // X's control clip has ended while its source's timeline has not, so the
                    // instance must be inactive with its clock still running and the sound it
                    // started stopped.
                    FXInstanceObject instance = (FXInstanceObject) object(ctx, X);
                    ctx.check("the clip is over", !instance.isOuterActive(), "inactive", "active");
                    ctx.check("its clock stopped short of its end", instance.isTimelineRunning(), "running", "finished");
                    ctx.check("the sound it played was stopped",
                            isStopped(ctx, (TimelineSoundInstance) ctx.get("pausedSound")), "stopped", "playing");
                    ctx.check("and nothing plays now", sound(ctx, X) == null, "no sound", sound(ctx, X));
                })
                .timeoutMs(10000L)
                .waitUntil("the effect leaves the particle engine", ctx -> !runtime(ctx).isValid())
                .step("nothing of it was kept", ctx -> {
                    ctx.check("the effect is finished", runtime(ctx).isFinished(), "finished", "running");
                    // Names of the objects still alive once the runtime left the engine; the
                    // looping ps_emit that X placed is among those checked, so an empty list shows
                    // the paused instance kept nothing running.
                    List<String> alive = runtime(ctx).objects.values().stream().filter(IFXObject::isAlive)
                            .map(IFXObject::getName).toList();
                    ctx.check("no object is alive, the looping emitter included", alive.isEmpty(), List.of(), alive);
                })
                .step("play an instance whose source pauses an instance inside it from 10 to 30",
                        FxInstanceRuntimeScenario::checkPausing)
                .waitUntil("the inner one is paused", ctx -> nestedClock(ctx, O) >= 14.0)
                .step("paused inside a playing instance, it is kept", FxInstanceRuntimeScenario::checkPausedInside)
                .waitUntil("the outer one's clock reaches 36", ctx -> nestedClock(ctx, O) >= 36.0)
                .step("the inner one went on from where it stopped", FxInstanceRuntimeScenario::checkResumed)
                .step("play an instance with a sound and nothing outside", ctx -> play(ctx, "audio_outer"))
                .waitUntil("its sound plays", ctx -> sound(ctx, Y) != null)
                .step("the editor's pause silences it at once", FxInstanceRuntimeScenario::checkMuted)
                .waitUntil("playing again, it sounds again", ctx -> sound(ctx, Y) != null)
                .step("removed from the effect, it is silent", FxInstanceRuntimeScenario::checkRemoved)
                .waitUntil("back in the effect, it sounds again", ctx -> sound(ctx, Y) != null)
                .step("destroying the effect stops what its instances play", FxInstanceRuntimeScenario::checkStopped)
                .step("play an instance whose source slows its root and its emitter",
                        FxInstanceRuntimeScenario::checkSlowStart)
                .waitUntil("ten ticks pass", ctx -> gameTime(ctx) - (Long) ctx.get("slowStart") >= 10L)
                .step("speeds stack, the outer one winning where both speak", FxInstanceRuntimeScenario::checkSpeedStacks)
                .waitUntil("ten more ticks pass", ctx -> gameTime(ctx) - (Long) ctx.get("rateStart") >= 10L)
                .step("the effect's rate runs the instance's clock too", FxInstanceRuntimeScenario::checkRateStacks)
                .step("play an instance whose source animates its emitter", ctx -> play(ctx, "anim_outer"))
                .waitUntil("its clock reaches 20", ctx -> nestedClock(ctx, A) >= 20.0)
                .step("the outer animation wins for the property it animates, the source keeps the rest",
                        FxInstanceRuntimeScenario::checkAnimWins)
                .step("play an instance whose source restarts its root", ctx -> play(ctx, "restart_outer"))
                .waitUntil("its clock reaches 15", ctx -> nestedClock(ctx, T) >= 15.0)
                .step("what it placed restarted at 10, its clock did not", FxInstanceRuntimeScenario::checkRestarted)
                .step("an object replacing an instance under its id replaces it among the instances",
                        FxInstanceRuntimeScenario::checkReplaced)
                .step("a placed object of a type this game lacks is not taken as removed",
                        FxInstanceRuntimeScenario::checkUnreadable);
        // The "signals" entry is null if the outer effect was never played, hence the check;
        // deleting ROOT removes the folders of this run and of any earlier run, and clearing the
        // cache drops definitions loaded from them.
        s.teardown("stop the effect and delete the fixtures", ctx -> {
            stop(ctx);
            PhotonSignals.Listener listener = ctx.get("signals");
            if (listener != null) PhotonSignals.unregister(listener);
            deleteTree(new File(LDLib2.getAssetsDir(), "photon/fx/" + ROOT));
            FXHelper.clearCache();
        });
    }

    /**
     * Builds an instance object pointing at a fixture source in the current folder; a null record
     * leaves it pristine, otherwise the record is written into its overrides tag, which
     * checkResave later reads back under "overrides".
     */
    private static FXInstanceObject instance(String name, UUID id, String source, @Nullable InstanceRecord record) {
        var instance = named(new FXInstanceObject(fx(source)), name, id);
        if (record != null) instance.setOverrides(record.write());
        return instance;
    }

    /**
     * One override: replace the value at the given path inside the target object's data, e.g.
     * set(B_EMIT, IntTag.valueOf(77), "config", "duration") sets b_emit's config duration to 77 in
     * whatever places it.
     */
    private static InstanceRecord.Modification set(UUID target, Tag value, String... path) {
        return new InstanceRecord.Modification(target, NbtPatch.Change.set(List.of(path), value));
    }

    /**
     * The run folder's name keeps the low 24 bits of nanoTime, at most 16777215, which takes at
     * most five base-36 digits. Any IOException from the writes below fails the step through
     * ctx.require with the exception in its message.
     */
    private static void writeFixtures(TestContext ctx) {
        // every run writes its fixtures into a fresh folder of its own
        dir = ROOT + "/" + Long.toString(System.nanoTime() & 0xffffffL, 36);
        // Drops every definition already cached, so each load in the checks reads the files
        // written here.
        FXHelper.clearCache();
        try {
            // The shared source: most instances below place it, and checkInvalidation and
            // checkMissingArrives call writeBase again with other durations.
            writeBase("base", 40);

            // The only non-looping emitter among the fixtures; the solo steps wait for the effect
            // that places it to finish.
            var rEmit = emitter("r_emit", R_EMIT, false);
            // an activator on the effect's root
            var rooted = PhotonTrackTypes.ACTIVATOR.create().targetId(FXRuntime.ROOT_UUID);
            // Starts at 5, so for the first ticks of "solo" the placed emitter is inactive and
            // checkSoloLifecycle can see the effect waiting.
            rooted.clips().add(new Clip(5.0, 20.0, 1.0f));
            write("rooted", List.of(rEmit), List.of(rooted));

            // An empty object beside K, so "nested" holds both a nested instance and a plain
            // object; N places it as N^n_emit.
            var nEmit = named(new EmptyFXObject(), "n_emit", id("n_emit"));
            write("nested", List.of(instance("K", K, "base", null), nEmit), List.of());

            // two sources that place each other
            write("cycle_a", List.of(
                    emitter("ca_emit", id("ca_emit"), true),
                    instance("to_b", id("to_b"), "cycle_b", null)), List.of());
            // cycle_b points back at cycle_a, so loading either must stop at the instance that
            // closes the loop; checkCycle expects that closing instance placed but empty.
            write("cycle_b", List.of(
                    emitter("cb_emit", id("cb_emit"), true),
                    instance("to_a", id("to_a"), "cycle_a", null)), List.of());

            // P's overrides: a new duration, a rename and a disabled child
            CompoundTag disabled = new CompoundTag();
            // Stored through the "_additional" path of b_child, this turns the child off in P
            // only; R's copy of the same object stays enabled.
            disabled.putBoolean("enabled", false);
            // The three lists are modifications, removals and additions, read back as modified(),
            // removed() and added(); P's record only modifies.
            var record = new InstanceRecord(List.of(
                    set(B_EMIT, IntTag.valueOf(77), "config", "duration"),
                    set(B_GROUP, StringTag.valueOf("group renamed"), "name"),
                    set(B_CHILD, disabled, "_additional")
            ), List.of(), List.of());

            // The control clip on P starts at 20, so P stays inactive and its timeline unstarted
            // until the outer clock reaches 20.
            var control = PhotonTrackTypes.CONTROL.create();
            control.clips().add(new Clip(20.0, 40.0, 1.0f).targetId(P));

            // an outer activator on R's late emitter, and one on P's disabled child that must not wake it
            var outerWins = PhotonTrackTypes.ACTIVATOR.create().targetId(InstanceIds.xor(R, B_LATE));
            outerWins.clips().add(new Clip(0.0, 200.0, 1.0f));
            var cannotWake = PhotonTrackTypes.ACTIVATOR.create().targetId(InstanceIds.xor(P, B_CHILD));
            cannotWake.clips().add(new Clip(0.0, 200.0, 1.0f));

            // the outer effect runs N at half speed
            var half = (SpeedTrack) PhotonTrackTypes.SPEED.create().targetId(N);
            // One key of 0.5 from time 0 keeps N's speed at half; checkAt25 then expects N^K's
            // clock near half the outer one, e.g. 12.5 at outer 25, already past b_late's 10.
            half.speedProperty().putKey(0, 0.0f, 0.5f);

            // Three instances, two of the same source: P with its record, R pristine, and N
            // nesting a further instance; checkPlaced counts the 17 objects these load into.
            var outer = List.<IFXObject>of(
                    instance("P", P, "base", record),
                    instance("R", R, "base", null),
                    instance("N", N, "nested", null));
            List<Track> tracks = List.of(control, outerWins, cannotWake, half);
            write("outer", outer, tracks);

            // an effect that is only an instance, for the preload check
            write("outer_preload", List.of(instance("P", P, "base", null)), List.of());

            // an effect that is only an instance of a source whose root is activated from 5
            write("solo", List.of(instance("Q", Q, "rooted", null)), List.of());

            // an instance of a source that does not exist yet, with a record of its own
            write("missing_outer", List.of(instance("M", M, "absent",
                    new InstanceRecord(List.of(set(B_EMIT, IntTag.valueOf(5), "config", "duration")),
                            List.of(), List.of()))), List.of());

            // one source per registered object type, each placed by an instance
            for (var type : PhotonRegistries.FX_OBJECTS) {
                // The instance type is left out; every other registered type gets a source holding
                // one default object of that type and an outer effect whose only object is an
                // instance of it, so checkEveryKind can load each pair.
                if (type == FXInstanceObject.TYPE) continue;
                // The id is derived from the type's name, so each kind has a distinct id that
                // stays the same between runs.
                var object = named(type.create(), "kind", id("kind/" + type.name()));
                write("kind_" + type.name(), List.of(object), List.of());
                write("kind_outer_" + type.name(), List.of(instance("I", id("I/" + type.name()),
                        "kind_" + type.name(), null)), List.of());
            }

            // These helpers write into the same folder, so they must run after dir was set above.
            writePausing();
            writeLayered();
            writeUnreadable();

            // an emitter with every optional module on
            var rich = emitter("rich", id("rich"), true);
            // With every module enabled, the round trip in checkEveryKind covers the modules'
            // settings too, not only a default emitter's.
            rich.config.noise.setEnable(true);
            rich.config.physics.setEnable(true);
            rich.config.colorOverLifetime.setEnable(true);
            rich.config.sizeOverLifetime.setEnable(true);
            rich.config.rotationOverLifetime.setEnable(true);
            rich.config.velocityOverLifetime.setEnable(true);
            rich.config.trails.setEnable(true);
            write("kind_rich", List.of(rich), List.of());
            write("kind_outer_rich", List.of(instance("I", id("I/rich"), "kind_rich", null)), List.of());
        } catch (IOException e) {
            // require with false fails the step, carrying the exception text so the log says which
            // write failed.
            ctx.require("the fixtures were written: " + e, false);
        }
    }

    /** A source with a looping emitter and a sound, and the effects that pause or silence it. */
    private static void writePausing() throws IOException {
        // A looping emitter switched on from 0 and an audio clip from 0, so both paused_outer and
        // audio_outer have a sound for sound() to find.
        var emit = emitter("ps_emit", id("ps_emit"), true);
        var on = PhotonTrackTypes.ACTIVATOR.create().targetId(id("ps_emit"));
        on.clips().add(new Clip(0.0, 40.0, 1.0f));
        var sound = PhotonTrackTypes.AUDIO.create();
        sound.clips().add(new AudioClip(0.0, 40.0, 1.0f));
        write("paused_src", List.of(emit), List.of(on, sound));

        // the outer clip ends at 10 while the source's timeline runs to 40
        var control = PhotonTrackTypes.CONTROL.create();
        control.clips().add(new Clip(0.0, 10.0, 1.0f).targetId(X));
        write("paused_outer", List.of(instance("X", X, "paused_src", null)), List.of(control));

        // No outer track binds Y, so it plays from the start and sound(ctx, Y) finds its sound for
        // the mute, removal and destroy checks.
        write("audio_outer", List.of(instance("Y", Y, "paused_src", null)), List.of());

        // I2 is active from 0 and again from 30, paused in between
        var gaps = PhotonTrackTypes.ACTIVATOR.create().targetId(I2);
        gaps.clips().add(new Clip(0.0, 10.0, 1.0f));
        gaps.clips().add(new Clip(30.0, 30.0, 1.0f));
        // pauser_src holds only an instance plus its activator, so I2 is an instance inside an
        // instance once pauser_outer places it.
        write("pauser_src", List.of(instance("I2", I2, "paused_src", null)), List.of(gaps));
        write("pauser_outer", List.of(instance("O", O, "pauser_src", null)), List.of());
    }

    /** Sources whose timelines speak of speed, animation and restarts, and outer effects layered over them. */
    private static void writeLayered() throws IOException {
        // Looping, so the emitter lives through both speed checks; those steps read its time
        // scales, not its particles.
        var ssEmit = emitter("ss_emit", id("ss_emit"), true);
        // the source slows its root to 0.5 and its emitter to 0.25
        var rootSpeed = (SpeedTrack) PhotonTrackTypes.SPEED.create().targetId(FXRuntime.ROOT_UUID);
        // The value 0.5 on the root is what checkSpeedStacks expects as S's own time scale.
        rootSpeed.speedProperty().putKey(0, 0.0f, 0.5f);
        var emitSpeed = (SpeedTrack) PhotonTrackTypes.SPEED.create().targetId(id("ss_emit"));
        // 0.25 on the emitter, which the outer track below replaces with 3 for the placed copy.
        emitSpeed.speedProperty().putKey(0, 0.0f, 0.25f);
        // keeps the emitter on for the whole run
        var ssOn = PhotonTrackTypes.ACTIVATOR.create().targetId(id("ss_emit"));
        ssOn.clips().add(new Clip(0.0, 400.0, 1.0f));
        write("slow_src", List.of(ssEmit), List.of(rootSpeed, emitSpeed, ssOn));
        // the outer effect sets the placed emitter's speed to 3
        var outerSpeed = (SpeedTrack) PhotonTrackTypes.SPEED.create().targetId(InstanceIds.xor(S, id("ss_emit")));
        outerSpeed.speedProperty().putKey(0, 0.0f, 3.0f);
        write("slow_outer", List.of(instance("S", S, "slow_src", null)), List.of(outerSpeed));

        // the source moves and scales its emitter; the outer effect holds the position at 5
        var asEmit = emitter("as_emit", id("as_emit"), true);
        // Position and scale share one animation track in the source; the outer effect animates
        // only position, so the source's scale keys must still apply.
        var move = (AnimationTrack) PhotonTrackTypes.ANIMATION.create().targetId(id("as_emit"));
        var position = PositionPropertyType.INSTANCE.create(asEmit);
        position.putKey(0, 0.0f, 0.0f);
        // The source moves the emitter from 0 toward 40 by clock 40, so without the outer hold it
        // would be near 20 at clock 20 instead of 5.
        position.putKey(0, 40.0f, 40.0f);
        var scale = ScalePropertyType.INSTANCE.create(asEmit);
        scale.putKey(0, 0.0f, 1.0f);
        // Scale is keyed from 1 at 0 to 3 at 40; checkAnimWins reads it at clock 20 and asks only
        // for more than 1.4, which an unanimated scale of 1 would not reach.
        scale.putKey(0, 40.0f, 3.0f);
        move.properties().add(position);
        move.properties().add(scale);
        write("anim_src", List.of(asEmit), List.of(move));
        // Targets as_emit as A placed it, so the outer hold applies to the runtime copy, not to
        // the source object.
        var hold = (AnimationTrack) PhotonTrackTypes.ANIMATION.create().targetId(InstanceIds.xor(A, id("as_emit")));
        // The property is built from a throwaway emitter that is never written into any effect;
        // only the property and its keys go into the track.
        var held = PositionPropertyType.INSTANCE.create(emitter("base_pose", id("base_pose"), true));
        held.putKey(0, 0.0f, 5.0f);
        // Both keys carry 5, at 0 and at 80, so the held position is 5 at any clock the check can
        // reach.
        held.putKey(0, 80.0f, 5.0f);
        hold.properties().add(held);
        write("anim_outer", List.of(instance("A", A, "anim_src", null)), List.of(hold));

        // the source restarts its root: control clips on the root from 0 and from 10
        var rsEmit = emitter("rs_emit", id("rs_emit"), true);
        // Both clips target the root, one from 0 and one from 10; checkRestarted expects the
        // placed emitter restarted by the second while the instance's clock carried on.
        var restart = PhotonTrackTypes.CONTROL.create();
        restart.clips().add(new Clip(0.0, 10.0, 1.0f).targetId(FXRuntime.ROOT_UUID));
        restart.clips().add(new Clip(10.0, 30.0, 1.0f).targetId(FXRuntime.ROOT_UUID));
        write("restart_src", List.of(rsEmit), List.of(restart));
        write("restart_outer", List.of(instance("T", T, "restart_src", null)), List.of());
    }

    /**
     * A source holding two objects of an unregistered type, one under the other, with a readable emitter
     * under the inner one; the outer effect renames the outer ghost and hangs an object of its own under it.
     */
    private static void writeUnreadable() throws IOException {
        // Its parent is GHOST2, an object whose tag is spliced in below by hand, so in the source
        // this readable emitter hangs under an unreadable one.
        var child = emitter("ur_child", id("ur_child"), true);
        child.transform()._setInternalParentID(GHOST2);
        var source = new FX();
        source.getFxData().objects().addAll(List.of(child, emitter("ur_top", id("ur_top"), true)));
        // Only the two emitters are serialized through objects; the ghosts have an unregistered
        // type, so their tags are inserted into the serialized object list afterwards.
        var tag = source.serializeNBT(Platform.getFrozenRegistry());
        var objects = tag.getCompoundOrEmpty("fxData").getListOrEmpty("fxObjects");
        objects.addTag(0, unreadable("ghost2", GHOST2, GHOST, id("ur_child")));
        // Each addTag at index 0 inserts before the rest, so ghost ends up first, then ghost2,
        // then the emitters: every parent precedes its child in the list.
        objects.addTag(0, unreadable("ghost", GHOST, FXRuntime.ROOT_UUID, GHOST2));
        writeTag("unreadable_src", tag);

        var added = emitter("ur_added", id("ur_added"), true);
        // hung under the ghost as U would place it
        added.transform()._setInternalParentID(InstanceIds.xor(U, GHOST));
        // The record renames GHOST and anchors ur_added under GHOST; checkUnreadable expects both
        // written back unchanged even though GHOST itself never loads.
        var record = new InstanceRecord(List.of(set(GHOST, StringTag.valueOf("renamed ghost"), "name")),
                List.of(), List.of(new InstanceRecord.Added(GHOST, added.id())));
        // ur_added is written beside U as the outer effect's own object, not inside the source.
        write("unreadable_outer", List.of(instance("U", U, "unreadable_src", record), added), List.of());
    }

    /** The tag of an object whose type is not registered. */
    private static CompoundTag unreadable(String name, UUID id, UUID parent, UUID child) {
        // The transform carries id, parent and a one-entry children list, so the ghosts still link
        // to their parent and child by id.
        var transform = new CompoundTag();
        transform.putString("id", id.toString());
        transform.putString("_parentId", parent.toString());
        var children = new ListTag();
        children.add(StringTag.valueOf(child.toString()));
        transform.put("_childrenId", children);
        var data = new CompoundTag();
        data.putString("name", name);
        data.put("transform", transform);
        var object = new CompoundTag();
        // A type name that no registry entry has; this alone makes the object unreadable when the
        // source is loaded.
        object.putString("type", "uitest_no_such_object");
        object.put("data", data);
        return object;
    }

    /**
     * Writes base's layout under any name with the given duration on b_emit: 40 for the first
     * write of base and for "absent", 300 when checkInvalidation rewrites base.
     */
    private static void writeBase(String name, int emitDuration) throws IOException {
        var emit = emitter("b_emit", B_EMIT, true);
        // Replaces the 40 that emitter() gives a looping emitter.
        emit.config.setDuration(emitDuration);

        var late = emitter("b_late", B_LATE, true);

        var group = named(new EmptyFXObject(), "b_group", B_GROUP);

        var child = emitter("b_child", B_CHILD, true);
        under(child, group);

        // b_late is switched on from 10
        var activator = PhotonTrackTypes.ACTIVATOR.create().targetId(B_LATE);
        // The source's own switch for b_late from 10; checkAt25 and checkAt37 time P's late
        // emitter by it, and the outer activator on R takes over from it.
        activator.clips().add(new Clip(10.0, 20.0, 1.0f));

        // Signals at 0 and 15 on a track named "base", the channel listenToSignals counts; each
        // instance of base is expected to fire each of them once.
        var signals = (SignalTrack) PhotonTrackTypes.SIGNAL.create();
        signals.displayName("base");
        signals.signals().add(new Signal(0.0, "start"));
        signals.signals().add(new Signal(15.0, "mid"));

        write(name, List.of(emit, late, group, child), List.of(activator, signals));
    }

    /**
     * Builds an effect from objects and timeline tracks, serializes it with the frozen registries
     * and hands the tag to writeTag; the file is named after the effect, so fx(name) loads it.
     */
    private static void write(String name, List<? extends IFXObject> objects, List<Track> tracks) throws IOException {
        var fx = new FX();
        fx.getFxData().objects().addAll(objects);
        fx.getFxData().timeline().tracks().addAll(tracks);
        writeTag(name, fx.serializeNBT(Platform.getFrozenRegistry()));
    }

    /**
     * Stamps the editor's current format version, creates the run folder on first use and writes
     * gzip-compressed NBT to photon/fx/<dir>/<name>.fx under LDLib2's assets folder.
     */
    private static void writeTag(String name, CompoundTag tag) throws IOException {
        tag.putInt("version", FXProject.VERSION);
        File file = new File(LDLib2.getAssetsDir(), "photon/fx/" + dir + "/" + name + ".fx");
        Files.createDirectories(file.getParentFile().toPath());
        NbtIo.writeCompressed(tag, file.toPath());
    }

    // ---- checks -----------------------------------------------------------------------------------

    private static Map<UUID, IFXObject> objects(FX fx) {
        var out = new HashMap<UUID, IFXObject>();
        for (var object : fx.getFxData().objects()) out.put(object.id(), object);
        return out;
    }

    private static void checkPlaced(TestContext ctx) {
        var fx = FXHelper.getFX(fx("outer"));
        ctx.require("the outer effect loads", fx != null);
        var objects = objects(fx);

        // P and N are listed with every derivation they show, R only with one; the size check
        // below covers the rest.
        var expected = List.of(
                P, InstanceIds.xor(P, B_EMIT), InstanceIds.xor(P, B_LATE), InstanceIds.xor(P, B_GROUP), InstanceIds.xor(P, B_CHILD),
                R, InstanceIds.xor(R, B_EMIT),
                N, InstanceIds.xor(N, K), InstanceIds.xor(InstanceIds.xor(N, K), B_LATE), InstanceIds.xor(N, id("n_emit")));
        var missing = expected.stream().filter(id -> !objects.containsKey(id)).toList();
        ctx.check("every placed object is there under its derived id", missing.isEmpty(), "none missing", missing);
        // 17 is P and its 4 placed objects, R and its 4, plus N, N^K, base's 4 under N^K, and
        // N^n_emit.
        ctx.check("nothing else is there", objects.size() == 17, 17, objects.size());

        // Duration 77 comes from P's record; R's copy of the same emitter keeps the 40 that base
        // was written with.
        var pEmit = (ParticleEmitter) objects.get(InstanceIds.xor(P, B_EMIT));
        ctx.check("an override is applied", pEmit != null && pEmit.config.getDuration() == 77,
                77, pEmit == null ? null : pEmit.config.getDuration());
        var rEmit = (ParticleEmitter) objects.get(InstanceIds.xor(R, B_EMIT));
        ctx.check("another instance of the same source keeps the source's value",
                rEmit != null && rEmit.config.getDuration() == 40, 40, rEmit == null ? null : rEmit.config.getDuration());

        var group = objects.get(InstanceIds.xor(P, B_GROUP));
        ctx.check("a renamed object has its new name", group != null && group.getName().equals("group renamed"),
                "group renamed", group == null ? null : group.getName());
        var child = objects.get(InstanceIds.xor(P, B_CHILD));
        ctx.check("a disabled object is disabled", child != null && !child.isEnabled(), "disabled", child);
        var rChild = objects.get(InstanceIds.xor(R, B_CHILD));
        ctx.check("the same object in the pristine instance is enabled", rChild != null && rChild.isEnabled(), "enabled", rChild);

        // unused() holds the overrides that found no target; pristine means all three of P's
        // matched an object.
        var p = (FXInstanceObject) objects.get(P);
        var placement = p.getPlacement();
        ctx.check("the instance knows what it was placed from", placement != null && placement.isPlaced(),
                "placed", placement);
        ctx.check("every override applied", placement != null && placement.unused().isPristine(),
                "none unused", placement == null ? null : placement.unused());

        // The activator is base's first track, and its target is rewritten from b_late to
        // P^b_late, so the placed timeline drives P's copy and not the source object.
        ctx.check("the source's timeline is placed with it",
                !p.getTimeline().isEmpty() && InstanceIds.xor(P, B_LATE).equals(p.getTimeline().tracks().getFirst().targetId()),
                "bound to P^b_late", p.getTimeline().tracks().isEmpty() ? "empty" : p.getTimeline().tracks().getFirst().targetId());

        // Here the rewrite is applied twice, once by K inside nested and once by N, giving
        // N^K^b_late.
        var nested = (FXInstanceObject) objects.get(InstanceIds.xor(N, K));
        ctx.check("a nested instance carries its own source's timeline",
                nested != null && !nested.getTimeline().isEmpty()
                        && InstanceIds.xor(InstanceIds.xor(N, K), B_LATE).equals(nested.getTimeline().tracks().getFirst().targetId()),
                "bound to N^K^b_late", nested);
    }

    /**
     * Places every registered object type through an instance and reads the placement back as a record,
     * which must come out pristine.
     */
    private static void checkEveryKind(TestContext ctx) {
        // Problems are collected per kind instead of failing at the first, so one run reports
        // every kind that misbehaves in a single check.
        var kinds = new ArrayList<String>();
        for (var type : PhotonRegistries.FX_OBJECTS) {
            if (type != FXInstanceObject.TYPE) kinds.add(type.name());
        }
        // and an emitter with every optional module on
        kinds.add("rich");

        var spurious = new ArrayList<String>();
        for (var kind : kinds) {
            var fx = FXHelper.getFX(fx("kind_outer_" + kind));
            if (fx == null) {
                spurious.add(kind + ": did not load");
                continue;
            }
            var instance = fx.getFxData().objects().stream()
                    .filter(o -> o instanceof FXInstanceObject).map(o -> (FXInstanceObject) o).findFirst().orElse(null);
            var placement = instance == null ? null : instance.getPlacement();
            if (placement == null || !placement.isPlaced()) {
                spurious.add(kind + ": not placed");
                continue;
            }
            // Two objects are the instance plus the one object of its source; any other count is
            // reported with the number placed.
            if (fx.getFxData().objects().size() != 2)
                spurious.add(kind + ": placed " + (fx.getFxData().objects().size() - 1) + " objects");

            // The third argument returns an empty set for every id. A kind whose object comes
            // through placement unchanged gives a pristine record; otherwise the modified paths
            // and removed ids are listed for that kind.
            var record = InstanceWriter.recordOf(fx.getFxData().serializedObjects(), placement, id -> Set.of());
            if (!record.isPristine()) spurious.add(kind + ": " + record.modified().stream()
                    .map(m -> m.change().describePath()).toList() + " removed " + record.removed());
        }
        ctx.log("object kinds checked: " + kinds);
        ctx.check("no object kind reads back as overridden", spurious.isEmpty(), "none", spurious);
    }

    private static void checkResave(TestContext ctx) {
        var fx = FXHelper.getFX(fx("outer"));
        ctx.require("the outer effect loads", fx != null);

        // Serializing the loaded data writes only the top-level objects, P, R and N in that order;
        // the 14 placed objects are left out.
        var saved = fx.getFxData().serializeNBT(Platform.getFrozenRegistry());
        var ids = InstanceTags.objects(saved).stream().map(InstanceTags::id).toList();
        ctx.check("only the effect's own objects are written", ids.equals(List.of(P, R, N)), List.of(P, R, N), ids);

        // P is first in the list, so its tag carries the three-modification record set in
        // writeFixtures.
        var p = InstanceTags.objects(saved).getFirst();
        var record = InstanceRecord.read(InstanceTags.data(p).getCompoundOrEmpty("overrides"));
        ctx.check("P's record says what it said", record.modified().size() == 3 && record.removed().isEmpty(),
                "3 modifications", record);
        ctx.check("the source's timeline is not written with it",
                !InstanceTags.data(p).contains("timeline"), "no timeline", InstanceTags.data(p).keySet());

        // reading what was saved must place the same objects and save the same way
        var again = new FX();
        again.setFxLocation(fx("outer"));
        var root = new CompoundTag();
        root.put("fxData", saved);
        again.deserializeNBT(Platform.getFrozenRegistry(), root);
        ctx.check("reading that again places the same objects",
                again.getFxData().objects().size() == fx.getFxData().objects().size(),
                fx.getFxData().objects().size(), again.getFxData().objects().size());
        ctx.check("and writes it the same way",
                saved.equals(again.getFxData().serializeNBT(Platform.getFrozenRegistry())), "equal", "different");
    }

    // ---- the runtime ------------------------------------------------------------------------------

    private static void play(TestContext ctx, String name) {
        stop(ctx);
        var fx = FXHelper.getFX(fx(name));
        ctx.require("the " + name + " effect loads", fx != null);
        var player = ctx.requirePlayer();
        var executor = new BlockEffectExecutor(fx, player.level(), player.blockPosition().relative(player.getDirection(), 5));
        executor.setOffset(0, 1.5, 0);
        executor.setAllowMulti(true);
        // Stored before start so the signal listener's comparison sees this executor from the
        // first signal; the runtime is read only after start.
        ctx.put("executor", executor);
        executor.start();
        ctx.put("runtime", executor.getRuntime());
    }

    /**
     * Destroys the runtime if one was started and drops the executor, so the signal listener
     * ignores later signals; the "runtime" entry stays, so a check after a stop still reads the
     * last runtime.
     */
    private static void stop(TestContext ctx) {
        BlockEffectExecutor executor = ctx.get("executor");
        // The executor is absent when nothing was played, and may have no runtime; either way
        // nothing is destroyed.
        if (executor != null && executor.getRuntime() != null) executor.getRuntime().destroy(true);
        ctx.state().remove("executor");
    }

    private static FXRuntime runtime(TestContext ctx) {
        return ctx.get("runtime");
    }

    /**
     * The outer effect's own clock, which the waits compare against 5, 25, 37 and 70.
     */
    private static double clock(TestContext ctx) {
        return runtime(ctx).timelinePlayer.localTime();
    }

    /**
     * Looks an object up in the running effect by id, placed ones by their derived id; a missing
     * object fails the step through require instead of returning null.
     */
    private static IFXObject object(TestContext ctx, UUID id) {
        var object = runtime(ctx).objects.get(id);
        ctx.require("object " + id + " is in the runtime", object != null);
        return object;
    }

    /** The sources a preload read ahead, held privately by {@link FXInstances}. */
    @SuppressWarnings("unchecked")
    private static Map<?, ?> prefetched() {
        try {
            var field = FXInstances.class.getDeclaredField("PREFETCHED");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * World game time in ticks, the base for the elapsed counts in the speed and rate checks.
     */
    private static long gameTime(TestContext ctx) {
        return ctx.requirePlayer().level().getGameTime();
    }

    /** The first sound an instance's timeline is playing, or null. */
    @Nullable
    private static TimelineSoundInstance sound(TestContext ctx, UUID instance) {
        FXRuntime runtime = ctx.get("runtime");
        // Null when nothing has played or the id is not an instance in the runtime; below, also
        // null while the instance has no nested player, otherwise the player's private
        // audioInstances map is read and its first value returned.
        if (runtime == null || !(runtime.objects.get(instance) instanceof FXInstanceObject placed)) return null;
        var player = placed.nestedPlayer();
        if (player == null) return null;
        Map<?, TimelineSoundInstance> playing = ctx.getField(player, "audioInstances");
        return playing.values().stream().findFirst().orElse(null);
    }

    /**
     * Reads the sound's private stopRequested flag; a null sound counts as not stopped, so a check
     * on a sound that never played fails.
     */
    private static boolean isStopped(TestContext ctx, @Nullable TimelineSoundInstance sound) {
        return sound != null && ((Boolean) ctx.getField(sound, "stopRequested"));
    }

    /** The local time of an instance's own timeline, or -1 while it has none. */
    private static double nestedClock(TestContext ctx, UUID instance) {
        var player = ((FXInstanceObject) object(ctx, instance)).nestedPlayer();
        return player == null ? -1 : player.localTime();
    }

    /** Counts the signals on the "base" channel fired by the playing effect, by name and time. */
    private static void listenToSignals(TestContext ctx) {
        // Keys are (null instance, name, time), so the same signal from different instances lands
        // on one counter; checkSignals expects 3 for each.
        var fired = new ConcurrentHashMap<Fired, Integer>();
        ctx.put("fired", fired);
        PhotonSignals.Listener listener = (effect, channel, name, data, time) -> {
            // Signals from other channels or from any executor but the one stored last are
            // ignored, so a previous effect cannot add to the counts.
            if (!"base".equals(channel) || effect != ctx.get("executor")) return;
            fired.merge(new Fired(null, name, time), 1, Integer::sum);
        };
        PhotonSignals.register(listener);
        ctx.put("signals", listener);
    }

    private static void checkAt5(TestContext ctx) {
        ctx.log("clocks at 5: outer %.1f, P %.1f, R %.1f, N^K %.1f"
                .formatted(clock(ctx), nestedClock(ctx, P), nestedClock(ctx, R), nestedClock(ctx, InstanceIds.xor(N, K))));
        // R's late emitter is on at 5 only because the outer activator starts at 0; base's own
        // activator would switch it on at 10.
        ctx.check("R's late emitter is on: the outer activator wins over R's own timeline (off until 10)",
                object(ctx, InstanceIds.xor(R, B_LATE)).isActive(), "active", "inactive");
        ctx.check("P waits for its control clip", !((FXInstanceObject) object(ctx, P)).isOuterActive(),
                "inactive", "active");
        ctx.check("so P's timeline has not started", nestedClock(ctx, P) <= 0, "<= 0", nestedClock(ctx, P));
        // R has no control clip, so its timeline starts with the outer one; one unit of difference
        // allows for tick timing.
        ctx.check("R's timeline runs from the start, beside the outer one",
                Math.abs(nestedClock(ctx, R) - clock(ctx)) <= 1, clock(ctx), nestedClock(ctx, R));
    }

    private static void checkAt25(TestContext ctx) {
        var outer = clock(ctx);
        var p = nestedClock(ctx, P);
        var k = nestedClock(ctx, InstanceIds.xor(N, K));
        ctx.log("clocks at 25: outer %.1f, P %.1f, N^K %.1f".formatted(outer, p, k));

        // With the clip starting at 20, P's clock should be about the outer clock minus 20, e.g.
        // 5.2 at outer 25.2, within 1.5.
        ctx.check("P's clock started at the control clip (20)", Math.abs(p - (outer - 20)) <= 1.5,
                outer - 20, p);
        // P's clock is about 5, below the start of base's activator at 10.
        ctx.check("so P's late emitter is still off (on from 10)", !object(ctx, InstanceIds.xor(P, B_LATE)).isActive(),
                "inactive", "active");
        ctx.check("and has not emitted a single particle",
                ((ParticleEmitter) object(ctx, InstanceIds.xor(P, B_LATE))).getParticleAmount() == 0,
                0, ((ParticleEmitter) object(ctx, InstanceIds.xor(P, B_LATE))).getParticleAmount());

        // N runs at half speed from the start, so N^K's clock runs at half the outer rate
        ctx.check("N^K's clock runs at the speed N is given (0.5)", Math.abs(k - outer * 0.5) <= 1.5,
                outer * 0.5, k);
        // N^K's clock is about 12.5 at outer 25, past 10, so the same source's activator has
        // already switched its late emitter on, unlike P's.
        ctx.check("so N^K's late emitter is already on", object(ctx, InstanceIds.xor(InstanceIds.xor(N, K), B_LATE)).isActive(),
                "active", "inactive");
        // disabled by P's record, yet bound by an outer activator
        var child = object(ctx, InstanceIds.xor(P, B_CHILD));
        // The outer activator binding P^b_child runs from 0, yet the record's enabled set to false
        // keeps the child both inactive and invisible.
        ctx.check("the disabled child stays off though an activator binds it", !child.isActive() && !child.isVisible(),
                "off", child.isActive());

        var pEmit = (ParticleEmitter) object(ctx, InstanceIds.xor(P, B_EMIT));
        // The object in the runtime is built from the definition and must still carry P's duration
        // of 77.
        ctx.check("the runtime copy carries the override", pEmit.config.getDuration() == 77,
                77, pEmit.config.getDuration());
    }

    private static void checkAt37(TestContext ctx) {
        ctx.log("clocks at 37: outer %.1f, P %.1f".formatted(clock(ctx), nestedClock(ctx, P)));
        // At outer 37, P's clock is about 17, past base's activator at 10.
        ctx.check("P's late emitter is on now that P's clock passed 10",
                object(ctx, InstanceIds.xor(P, B_LATE)).isActive(), "active", "inactive");
    }

    private static void checkSignals(TestContext ctx) {
        Map<Fired, Integer> fired = ctx.get("fired");
        ctx.log("signals: " + fired);
        // By outer 70 every base timeline has passed 15: R at about 70, P at about 50 after
        // starting at 20, N^K at about 35 at half speed. So 'start' and 'mid' each count 3, and a
        // repeat would push a count above 3; times are matched exactly as 0 and 15.
        var start = fired.getOrDefault(new Fired(null, "start", 0), 0);
        var mid = fired.getOrDefault(new Fired(null, "mid", 15), 0);
        ctx.check("'start' fired once per instance", start == 3, 3, start);
        ctx.check("'mid' fired once per instance", mid == 3, 3, mid);
    }

    private static void checkMissing(TestContext ctx) {
        var fx = FXHelper.getFX(fx("missing_outer"));
        ctx.require("an effect whose instance's source is missing still loads", fx != null);
        // Only M itself is in the list, since the absent source gives nothing to place.
        ctx.check("the instance places nothing", fx.getFxData().objects().size() == 1,
                1, fx.getFxData().objects().size());
        var instance = (FXInstanceObject) fx.getFxData().objects().getFirst();
        var placement = instance.getPlacement();
        ctx.check("it is marked missing", placement != null && placement.status() == InstanceBaker.Status.MISSING,
                InstanceBaker.Status.MISSING, placement == null ? null : placement.status());

        // re-saving must keep the record of an instance whose source is missing
        var saved = fx.getFxData().serializeNBT(Platform.getFrozenRegistry());
        var overrides = InstanceTags.data(InstanceTags.objects(saved).getFirst()).getCompoundOrEmpty("overrides");
        // The one modification is the duration of 5 that checkMissingArrives later expects to
        // apply.
        ctx.check("its record is written back as it was", InstanceRecord.read(overrides).modified().size() == 1,
                "1 modification", overrides);
    }

    private static void checkMissingArrives(TestContext ctx) {
        try {
            // Writes base's layout as "absent" with b_emit's duration 40, so the override of 5 can
            // be told apart from the source's value.
            writeBase("absent", 40);
        } catch (IOException e) {
            ctx.require("the source was written: " + e, false);
        }
        // Only the source is named here; missing_outer is never passed to invalidate.
        FXHelper.invalidate(List.of(fx("absent")));
        // invalidating the source also evicts the effect that places it
        ctx.check("what placed it is forgotten too", FXHelper.getCachedFX(fx("missing_outer")) == null, "evicted", "cached");

        var fx = FXHelper.getFX(fx("missing_outer"));
        ctx.require("it loads again", fx != null);
        var ids = fx.getFxData().objects().stream().map(ISceneObject::id).toList();
        // M^b_late exists only if the source was read this time; before, M placed nothing.
        ctx.check("the instance now places its source", ids.contains(InstanceIds.xor(M, B_LATE)), "M^b_late", ids);
        var emit = (ParticleEmitter) objects(fx).get(InstanceIds.xor(M, B_EMIT));
        ctx.check("and its saved override applies", emit != null && emit.config.getDuration() == 5,
                5, emit == null ? null : emit.config.getDuration());
    }

    private static void checkCycle(TestContext ctx) {
        // time the load
        var start = System.nanoTime();
        var fx = FXHelper.getFX(fx("cycle_a"));
        // Only the load time is logged; no limit is checked on it.
        ctx.log("cycle loaded in %d ms".formatted((System.nanoTime() - start) / 1_000_000));
        ctx.require("an effect in a cycle loads", fx != null);

        var ids = fx.getFxData().objects().stream().map(ISceneObject::id).toList();
        var toB = id("to_b");
        // to_b places cycle_b, whose instance to_a is placed as to_b^to_a; that is the instance
        // that would load cycle_a again.
        var closing = InstanceIds.xor(toB, id("to_a"));
        ctx.check("it places the other side of the cycle", ids.contains(InstanceIds.xor(toB, id("cb_emit"))), "to_b^cb_emit", ids);
        // …and stops there: were it to descend into it, it would also place to_b^to_a^cb_emit
        ctx.check("and stops at the instance closing it", ids.contains(closing) && ids.size() == 4, 4, ids.size());
        // No object has the closing instance as its parent, so nothing of cycle_a was placed a
        // second time.
        ctx.check("which places nothing", fx.getFxData().objects().stream()
                .noneMatch(o -> o.transform()._getInternalParentID() != null
                        && closing.equals(o.transform()._getInternalParentID())), "nothing", ids);
    }

    private static void checkInvalidation(TestContext ctx) {
        // Loads outer into the cache first so the eviction below has something to remove.
        ctx.require("the outer effect is cached", FXHelper.getFX(fx("outer")) != null);
        try {
            // rewrite the source with a longer emitter duration; everything else stays as it was
            writeBase("base", 300);
        } catch (IOException e) {
            ctx.require("the source was rewritten: " + e, false);
        }
        // Only base is named; outer places it directly through P and R, and indirectly through
        // nested via N.
        FXHelper.invalidate(List.of(fx("base")));

        ctx.check("the outer effect is forgotten with its source", FXHelper.getCachedFX(fx("outer")) == null, "evicted", "cached");
        // nested places base through K and must be gone from both the effect cache and the
        // instance templates.
        ctx.check("and so is the source nested two levels down",
                FXHelper.getCachedFX(fx("nested")) == null && FXInstances.templates().cached(fx("nested")) == null,
                "evicted", "cached");

        var fx = FXHelper.getFX(fx("outer"));
        ctx.require("it loads again", fx != null);
        var objects = objects(fx);
        // P was saved with its override, so it stays; R never had one, so it follows the source
        var rEmit = (ParticleEmitter) objects.get(InstanceIds.xor(R, B_EMIT));
        var pEmit = (ParticleEmitter) objects.get(InstanceIds.xor(P, B_EMIT));
        ctx.check("an instance follows the source's new value", rEmit.config.getDuration() == 300,
                300, rEmit.config.getDuration());
        ctx.check("an override stays", pEmit.config.getDuration() == 77, 77, pEmit.config.getDuration());
        // N^K^b_emit, two levels down, also reads 300, so the nested template was rebuilt from the
        // new base.
        var kEmit = (ParticleEmitter) objects.get(InstanceIds.xor(InstanceIds.xor(N, K), B_EMIT));
        ctx.check("so does a nested instance", kEmit.config.getDuration() == 300, 300, kEmit.config.getDuration());
    }

    private static void checkUnreadable(TestContext ctx) {
        var fx = FXHelper.getFX(fx("unreadable_outer"));
        ctx.require("the effect loads", fx != null);
        var objects = objects(fx);

        // U^GHOST would be the ghost's placed id; no object exists for a type that is not
        // registered.
        ctx.check("what cannot be read is not there", !objects.containsKey(InstanceIds.xor(U, GHOST)),
                "absent", "there");

        var instance = (FXInstanceObject) objects.get(U);
        var placement = instance.getPlacement();
        ctx.require("the instance is placed", placement != null && placement.isPlaced());
        // Both ghosts are listed though the record names only GHOST.
        ctx.check("it knows what it could not read", placement.unreadable().equals(Set.of(GHOST, GHOST2)),
                Set.of(GHOST, GHOST2), placement.unreadable());

        // the source's child of the inner ghost is hung under the instance itself
        var child = objects.get(InstanceIds.xor(U, id("ur_child")));
        ctx.check("what the two ghosts held waits under the instance, not at the root",
                child != null && U.equals(child.transform()._getInternalParentID()),
                U, child == null ? null : child.transform()._getInternalParentID());

        // as is the object this effect hung under the ghost
        var added = objects.get(id("ur_added"));
        // ur_added was written with the parent U^GHOST, an id no object has, so it is expected
        // under U as well.
        ctx.check("so does what this effect hung under the ghost",
                added != null && U.equals(added.transform()._getInternalParentID()),
                U, added == null ? null : added.transform()._getInternalParentID());

        var saved = fx.getFxData().serializeNBT(Platform.getFrozenRegistry());
        // Serialization writes U and the outer effect's own ur_added, in that order, and nothing
        // placed from the source.
        var ids = InstanceTags.objects(saved).stream().map(InstanceTags::id).toList();
        ctx.check("only the effect's own objects are written",
                ids.equals(List.of(U, id("ur_added"))), List.of(U, id("ur_added")), ids);

        // a ghost is not a deletion: its rename and the object added under it are written back
        var record = InstanceRecord.read(InstanceTags.data(InstanceTags.objects(saved).getFirst()).getCompoundOrEmpty("overrides"));
        ctx.check("the ghost is not saved as removed", record.removed().isEmpty(), List.of(), record.removed());
        ctx.check("its rename is kept", record.modified().equals(List.of(set(GHOST, StringTag.valueOf("renamed ghost"), "name"))),
                "the rename", record.modified());
        ctx.check("and the added object's anchor under it",
                record.added().equals(List.of(new InstanceRecord.Added(GHOST, id("ur_added")))), "under the ghost", record.added());
    }

    /**
     * Clears every cached definition, so the preload must read outer_preload and the base it
     * places from disk; the future is stored for the wait and for checkPreloadDone.
     */
    private static void checkPreload(TestContext ctx) {
        FXHelper.clearCache();
        ctx.put("preload", FXHelper.preload(fx("outer_preload")));
    }

    @SuppressWarnings("unchecked")
    private static void checkPreloadDone(TestContext ctx) {
        // The wait has already seen the future done, so getNow returns its result here.
        FX fx = ((CompletableFuture<FX>) ctx.get("preload")).getNow(null);
        // Identity with the cached definition shows the preload put its own result into the cache.
        ctx.check("the preloaded definition is cached", fx != null && fx == FXHelper.getCachedFX(fx("outer_preload")),
                "cached", fx);
        if (fx == null) return;
        var ids = fx.getFxData().objects().stream().map(ISceneObject::id).toList();
        ctx.check("its instance's content is placed", ids.contains(InstanceIds.xor(P, B_LATE)), "P^b_late", ids);
        // PREFETCHED must be empty once the preload has completed.
        ctx.check("nothing read ahead is left over", prefetched().isEmpty(), "empty", prefetched().keySet());
    }

    private static void checkSoloLifecycle(TestContext ctx) {
        FXRuntime runtime = runtime(ctx);
        // Runs three ticks after solo starts, before rooted's activator at 5, so the effect must
        // not count as finished while nothing it placed is active yet.
        ctx.check("the effect is still running", !runtime.isFinished(), "running", "finished");
        ctx.check("what the instance placed waits for the source's root activator",
                !object(ctx, InstanceIds.xor(Q, R_EMIT)).isActive(), "inactive", "active");
    }

    private static void checkSoloEmitting(TestContext ctx) {
        ParticleEmitter emitter = (ParticleEmitter) object(ctx, InstanceIds.xor(Q, R_EMIT));
        // Four ticks after Q^r_emit turned active, particles exist only if the placed emitter was
        // still in the engine when its activator came.
        ctx.check("the emitter is emitting", emitter.getParticleAmount() > 0, "> 0", emitter.getParticleAmount());
    }

    private static void checkSoloFinished(TestContext ctx) {
        FXInstanceObject instance = (FXInstanceObject) object(ctx, Q);
        var timeline = instance.nestedPlayer();
        // Reached after the runtime reports finished; the instance's own timeline must be finished
        // too.
        ctx.check("the instance's timeline ran to its end", timeline != null && timeline.isFinished(),
                "finished", timeline == null ? "no player" : timeline.localTime());
    }

    private static void checkPausing(TestContext ctx) {
        // Only starts pauser_outer; the waits that follow poll O's clock.
        play(ctx, "pauser_outer");
    }

    private static void checkPausedInside(TestContext ctx) {
        // pauser_src keeps I2 inactive between its two activator clips
        ctx.check("the inner instance is paused", !((FXInstanceObject) object(ctx, InstanceIds.xor(O, I2))).isOuterActive(),
                "paused", "active");
        // paused, not destroyed: what it placed survives the wait
        ctx.check("what it placed stays in the engine",
                object(ctx, InstanceIds.xor(InstanceIds.xor(O, I2), id("ps_emit"))).isAlive(), "alive", "gone");
        // I2's clock at the pause, kept for checkResumed.
        ctx.put("pausedAt", nestedClock(ctx, InstanceIds.xor(O, I2)));
    }

    private static void checkResumed(TestContext ctx) {
        var pausedAt = (Double) ctx.get("pausedAt");
        var clock = nestedClock(ctx, InstanceIds.xor(O, I2));
        // resumed at 30, it is ahead of where it paused by the outer time since then
        var expected = pausedAt + nestedClock(ctx, O) - 30;
        ctx.check("its clock resumed rather than restarted", Math.abs(clock - expected) <= 2, expected, clock);
        stop(ctx);
    }

    private static void checkMuted(TestContext ctx) {
        TimelineSoundInstance sound = sound(ctx, Y);
        // Turning audio dispatch off on the outer player must reach the nested player's sounds; it
        // is turned back on before the step ends so the next wait can hear Y again.
        runtime(ctx).timelinePlayer.setAudioDispatch(false);
        ctx.check("the sound was stopped", isStopped(ctx, sound),
                "stopped", "playing");
        ctx.check("and nothing plays", sound(ctx, Y) == null, "no sound", sound(ctx, Y));
        runtime(ctx).timelinePlayer.setAudioDispatch(true);
    }

    private static void checkRemoved(TestContext ctx) {
        TimelineSoundInstance sound = sound(ctx, Y);
        IFXObject instance = object(ctx, Y);
        // Removing the instance from the runtime must stop what its nested timeline plays.
        runtime(ctx).removeSceneObject(instance);
        ctx.check("the sound was stopped", isStopped(ctx, sound),
                "stopped", "playing");
        // removed only for this test: put it back so the effect is whole again
        runtime(ctx).addSceneObject(instance);
    }

    private static void checkStopped(TestContext ctx) {
        // The sound and the nested player are taken before stop, since stop destroys the runtime
        // they belong to.
        TimelineSoundInstance sound = sound(ctx, Y);
        FXInstanceObject y = (FXInstanceObject) object(ctx, Y);
        NestedTimelinePlayer player = y.nestedPlayer();
        stop(ctx);
        ctx.check("the sound was stopped", isStopped(ctx, sound),
                "stopped", "playing");
        ctx.check("its timeline is finished", player != null && player.isFinished(),
                "finished", "running");
    }

    private static void checkSlowStart(TestContext ctx) {
        play(ctx, "slow_outer");
        // Game time just after start, the zero point for the elapsed ticks in checkSpeedStacks.
        ctx.put("slowStart", gameTime(ctx));
    }

    private static void checkSpeedStacks(TestContext ctx) {
        var start = (Long) ctx.get("slowStart");
        var elapsed = gameTime(ctx) - start;

        var s = (FXInstanceObject) object(ctx, S);
        var placed = (FXObject) object(ctx, InstanceIds.xor(S, id("ss_emit")));
        // S's own scale is the source's root speed of 0.5.
        ctx.check("the source's root speed slows the instance", Math.abs(s.getSelfTimeScale() - 0.5f) < 0.0001,
                0.5d, s.getSelfTimeScale());
        ctx.check("the outer speed track wins over the source's for the emitter",
                Math.abs(placed.getSelfTimeScale() - 3) < 0.0001, 3, placed.getSelfTimeScale());
        // The emitter's overall scale multiplies its own 3 by S's 0.5, giving 1.5.
        ctx.check("which runs at both", Math.abs(placed.timeScale() - 1.5f) < 0.0001, 1.5d, placed.timeScale());
        // S's clock must follow elapsed game ticks one to one, e.g. about 10 after 10 ticks, so
        // the source's root speed of 0.5 slows what S holds but not S's clock.
        ctx.check("the instance's clock keeps the outer pace, not its own root's",
                Math.abs(nestedClock(ctx, S) - elapsed) <= 2, elapsed, nestedClock(ctx, S));

        // from here the effect runs at twice the rate
        runtime(ctx).setRate(2.0f);
        ctx.put("rateStart", gameTime(ctx));
        // S's clock when the rate changes, the baseline for checkRateStacks.
        ctx.put("rateClock", nestedClock(ctx, S));
    }

    private static void checkRateStacks(TestContext ctx) {
        var start = (Long) ctx.get("rateStart");
        var elapsed = gameTime(ctx) - start;
        // Example: 10 ticks at rate 2 should advance S's clock by about 20, within 3.
        var advanced = nestedClock(ctx, S) - (Double) ctx.get("rateClock");
        ctx.check("twice as fast", Math.abs(advanced - 2 * elapsed) <= 3, 2 * elapsed, advanced);
        stop(ctx);
    }

    private static void checkAnimWins(TestContext ctx) {
        var emit = object(ctx, InstanceIds.xor(A, id("as_emit")));
        // Read at clock 20 or later, when the source alone would have put position x near 20 and
        // scale near 2.
        var position = emit.transform().localPosition();
        var scale = emit.transform().localScale();

        // the outer track holds the position at 5
        ctx.check("held where the outer track puts it", Math.abs(position.x - 5) < 0.01, 5, position.x);
        // the outer track does not animate scale, so the source's animation still drives it
        ctx.check("scaled as the source says", scale.x > 1.4f, "> 1.4", scale.x);
        stop(ctx);
    }

    private static void checkRestarted(TestContext ctx) {
        var clock = nestedClock(ctx, T);
        var placed = (ParticleEmitter) object(ctx, InstanceIds.xor(T, id("rs_emit")));
        ctx.check("the clock went on past the restart", clock >= 15 && clock < 30, ">= 15", clock);
        // Example: at clock 15 the bound is 7; an emitter restarted at 10 is about 5 old, while
        // one running since 0 would be about 15.
        ctx.check("the emitter is younger than the clock", placed.getAge() <= clock - 8, "<= " + (clock - 8), placed.getAge());
        stop(ctx);
    }

    private static void checkReplaced(TestContext ctx) {
        // solo gives one instance, Q, to duplicate.
        play(ctx, "solo");
        // a second instance added under Q's id must take Q's place among the runtime's instances
        FXRuntime runtime = runtime(ctx);
        FXInstanceObject original = (FXInstanceObject) runtime.objects.get(Q);
        FXInstanceObject duplicate = new FXInstanceObject(fx("rooted"));
        duplicate.transform()._setInternalID(Q);

        // addSceneObjectInternal adds the duplicate directly to the runtime; the private instances
        // list is then read by reflection.
        runtime.addSceneObjectInternal(duplicate);
        var instances = (List<?>) ctx.getField(runtime, "instances");
        ctx.check("only the newer is an instance of the effect",
                instances.contains(duplicate) && !instances.contains(original), "the duplicate", instances);
        stop(ctx);
    }

    /**
     * Deletes deepest paths first, reverse order putting a folder's contents before the folder; a
     * failed walk or a file that cannot be deleted is ignored.
     */
    private static void deleteTree(File root) {
        if (!root.exists()) return;
        try (var walk = Files.walk(root.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
