/*
 * Builds small effects in code, plays each one five blocks ahead of the player and checks, by game
 * ticks, how control clips with the DRAIN exit mode end their targets. Steps share state through
 * the TestContext map. play stores the executor, the runtime and the start game time, elapsed
 * measures from that time, and emitter and instance look objects up by UUID in the current
 * runtime. Every play stops the previous effect first, so each check reads the latest runtime.
 * writeFixtures must run before the instance step: it writes .fx files into a fresh folder kept in
 * the static dir, and that step loads them from there. The teardown stops the effect and deletes
 * the whole ROOT tree under the assets folder.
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
import com.lowdragmc.photon.client.fx.timeline.Signal;
import com.lowdragmc.photon.client.fx.timeline.SignalTrack;
import com.lowdragmc.photon.client.fx.timeline.Track;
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
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.NbtIo;

/**
 * Plays control clips with the {@code DRAIN} exit mode and checks that drained emitters stop
 * emitting but keep their particles until they age out, that children of a draining parent do not
 * start again, and how gentle and immediate destroys treat what is left.
 */
@LDLRegisterClient(name = "timeline_drain", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class TimelineDrainScenario implements UIScenario {

    /**
     * ROOT is the folder under photon/fx that the teardown deletes; dir starts there and
     * writeFixtures moves it to a new child folder, so every run's fixtures sit inside ROOT.
     */
    private static final String ROOT = "uitest_drain";
    private static String dir = ROOT;

    private static final UUID D = id("d");
    private static final UUID C = id("c");
    private static final UUID P = id("p");
    private static final UUID K = id("k");
    private static final UUID S = id("s");
    private static final UUID R = id("r");
    private static final UUID I = id("i");

    @Override
    public void define(ScenarioBuilder s) {
        // Sets both the current and the previous-tick pitch to zero, so the view is level from the
        // very next frame.
        s.step("look straight ahead", ctx -> {
            var player = ctx.requirePlayer();
            player.setXRot(0);
            player.xRotO = 0;
        });

        // D and C get the same range [0,20), so only the exit mode tells them apart; 23 ticks is
        // three ticks past the end of both clips.
        s.step("play D draining and C cut, both on [0,20)", ctx -> play(ctx, drainOrCut()))
                .timeoutMs(20000)
                .timeoutMs(20000)
                .waitUntil("23 ticks after it started", ctx -> elapsed(ctx) >= 23)
                .step("after its clip D still runs but emits nothing new; C stopped at once", ctx -> {
                    var d = emitter(ctx, D);
                    ctx.check("D runs", d.isActive(), "active", "inactive");
                    ctx.check("D still shows its particles", d.getParticleAmount() > 0,
                            "> 0", d.getParticleAmount());
                    ctx.check("D is winding down", d.isWindingDown(),
                            "winding down", "running");
                    ctx.check("C is stopped", !emitter(ctx, C).isActive(),
                            "inactive", "active");
                    // Kept so the next check can show that D's count only falls once its clip is
                    // over.
                    ctx.put("countAt23", d.getParticleAmount());
                })
                .timeoutMs(20000)
                .waitUntil("30 ticks after it started", ctx -> elapsed(ctx) >= 30)
                .step("D emitted nothing since", ctx -> {
                    var before = (int) ctx.get("countAt23");
                    var now = emitter(ctx, D).getParticleAmount();
                    // With nothing new emitted the count can only fall as particles age out.
                    ctx.check("no more particles than at 23", now <= before, "<= " + before, now);
                })
                .timeoutMs(20000)
                .waitUntil("70 ticks after it started", ctx -> elapsed(ctx) >= 70)
                .step("D's particles ended and so did D", ctx -> {
                    // D's particles live 40 ticks and none are emitted after tick 20, so the last
                    // ones age out by about 60; 70 leaves a margin.
                    var d = emitter(ctx, D);
                    ctx.check("no particle is left", d.getParticleAmount() == 0,
                            0, d.getParticleAmount());
                    ctx.check("D is stopped", !d.isActive(),
                            "inactive", "active");
                    ctx.check("the effect finished", runtime(ctx).isFinished(),
                            "finished", "running");
                })
                .step("play P draining on [0,20), its child K emitting and its child S cut on [0,10) and on again on [30,40)",
                        ctx -> play(ctx, drainingParent()))
                .timeoutMs(20000)
                .waitUntil("15 ticks after it started", ctx -> elapsed(ctx) >= 15)
                .step("S was cut at 10, its particles kept hidden", ctx -> {
                    // At 15, S's first clip [0,10) ended five ticks earlier; its particles,
                    // emitted with lifetime 40, cannot have aged out yet.
                    var sEmitter = emitter(ctx, S);
                    ctx.check("S is off", !sEmitter.isActive(),
                            "inactive", "active");
                    ctx.check("S holds particles", sEmitter.getParticleAmount() > 0, "> 0", sEmitter.getParticleAmount());
                    ctx.put("sAt15", sEmitter.getParticleAmount());
                })
                .timeoutMs(20000)
                .waitUntil("33 ticks after it started", ctx -> elapsed(ctx) >= 33)
                // S's second clip runs from 30 to 40, while P is still draining.
                .step("inside a draining P nothing new starts: S's next clip neither started nor showed it",
                        ctx -> {
                            // K's particles from before 20 live 40 ticks, so some remain at 33
                            // while P drains.
                            ctx.check("P still drains, K's particles alive",
                                    emitter(ctx, K).getParticleAmount() > 0, "> 0",
                                    emitter(ctx, K).getParticleAmount());
                            var sEmitter = emitter(ctx, S);
                            ctx.check("S stayed off", !sEmitter.isActive(),
                                    "inactive", "active");
                            ctx.check("S stayed hidden", !sEmitter.isVisible(),
                                    "hidden", "visible");
                            // Particles S emitted in [0,10) live 40 ticks and so survive at least
                            // until tick 40; at 33 none have aged out, so the count must equal the
                            // one stored at 15 if S emitted nothing new.
                            var before = (int) ctx.get("sAt15");
                            ctx.check("S still holds just what it had when cut", sEmitter.getParticleAmount() == before,
                                    before, sEmitter.getParticleAmount());
                            ctx.check("S stayed wound down", sEmitter.isWindingDown(),
                                    "winding down", "restarted");
                        })
                .step("play R on [0,10) draining and again on [50,70)", ctx -> play(ctx, drainThenAgain()))
                .timeoutMs(20000)
                .waitUntil("55 ticks after it started", ctx -> elapsed(ctx) >= 55)
                .step("its next clip started it again, fresh", ctx -> {
                    var r = emitter(ctx, R);
                    ctx.check("R runs", r.isActive(),
                            "active", "inactive");
                    ctx.check("R is no longer winding down", !r.isWindingDown(),
                            "running", "winding down");
                    ctx.check("R emits again", r.getParticleAmount() > 0, "> 0", r.getParticleAmount());
                })
                .step("write an instance whose source drains its root on [0,20)", TimelineDrainScenario::writeFixtures)
                .step("play it", ctx -> {
                    // dir now names the fresh folder, so this path matches the file that write
                    // just produced.
                    var fx = FXHelper.getFX(Photon.id(dir + "/drain_outer"));
                    ctx.require("the outer effect loads", fx != null);
                    play(ctx, fx);
                })
                .timeoutMs(20000)
                .waitUntil("33 ticks after it started", ctx -> elapsed(ctx) >= 33)
                .step("what it placed drains, and nothing new starts in it", ctx -> {
                    // Objects placed by the instance get the source's ids xored with the instance
                    // id I.
                    var k = emitter(ctx, InstanceIds.xor(I, K));
                    var placedS = emitter(ctx, InstanceIds.xor(I, S));
                    ctx.check("the placed K still shows its particles", k.getParticleAmount() > 0,
                            "> 0", k.getParticleAmount());
                    // The source's clip for S on [30,40) lies inside its root's drain, so at 33 it
                    // must not have started.
                    ctx.check("the placed S did not start", placedS.getParticleAmount() == 0,
                            0, placedS.getParticleAmount());
                    ctx.check("nor was it switched on", !placedS.isActive(),
                            "inactive", "active");
                    // At 33 the placed K still has particles, so the drain has not yet switched
                    // the instance's root off.
                    ctx.check("the instance is still on", instance(ctx).isSelfActive(),
                            "active", "inactive");
                })
                .timeoutMs(20000)
                .waitUntil("75 ticks after it started", ctx -> elapsed(ctx) >= 75)
                .step("the drain ended with what it placed, not with its clock", ctx -> {
                    // The placed K emitted nothing after 20 and its particles live 40 ticks, so by
                    // 75 none remain.
                    var instance = instance(ctx);
                    var nested = instance.nestedPlayer();
                    ctx.check("the placed K's particles ended",
                            emitter(ctx, InstanceIds.xor(I, K)).getParticleAmount() == 0,
                            0, emitter(ctx, InstanceIds.xor(I, K)).getParticleAmount());
                    ctx.check("the instance's root is off", !instance.isSelfActive(),
                            "inactive", "active");
                    // The source's signal at 200 keeps its nested timeline running, so the
                    // instance ending here comes from the drain, not from the end of that timeline.
                    ctx.check("while its own clock runs on to 200",
                            nested != null && !nested.isFinished() && nested.localTime() < 200, "< 200",
                            nested == null ? (Object) "no player" : nested.localTime());
                })
                .step("play D emitting, then destroy it gently at 10", ctx -> play(ctx, drainOrCut()))
                .timeoutMs(20000)
                .waitUntil("10 ticks after it started", ctx -> elapsed(ctx) >= 10)
                .step("destroy", ctx -> {
                    // Records the game time so the next wait counts three ticks from the destroy.
                    ctx.put("stoppedAt", gameTime(ctx));
                    // false asks for the gentle destroy, whose effect on D's particles the next
                    // step checks.
                    runtime(ctx).destroy(false);
                })
                .waitUntil("3 ticks pass", ctx -> gameTime(ctx) >= (long) ctx.get("stoppedAt") + 3)
                .step("its remnants still show, light included", ctx -> {
                    var d = emitter(ctx, D);
                    ctx.check("D's particles drain", d.getParticleAmount() > 0, "> 0", d.getParticleAmount());
                    ctx.check("not discarded, so they keep their light", !discarded(d),
                            "kept", "discarded");
                    // Now the immediate destroy; the time is recorded again so the next wait
                    // counts five ticks from it.
                    runtime(ctx).destroy(true);
                    ctx.put("stoppedAt", gameTime(ctx));
                })
                .waitUntil("5 ticks pass", ctx -> gameTime(ctx) >= (long) ctx.get("stoppedAt") + 5)
                .step("dropped at once, it is discarded",
                        ctx -> ctx.check("discarded", discarded(emitter(ctx, D)),
                                "discarded", "kept"))
                .step("stop", TimelineDrainScenario::stop);

        // Deleting ROOT removes every run's fixture folder, and clearing the cache drops effects
        // that FXHelper loaded from them.
        s.teardown("stop the effect and delete the fixtures", ctx -> {
            stop(ctx);
            deleteTree(new File(LDLib2.getAssetsDir(), "photon/fx/" + ROOT));
            FXHelper.clearCache();
        });
    }

    /**
     * Two emitters on the same clip range [0,20): D drains when its clip ends, C is cut.
     */
    private static FX drainOrCut() {
        // Clip takes a start and a length, so (0, 20) spans [0,20); C's clip sets no exit mode and
        // keeps the default, which the steps expect to cut C.
        var control = PhotonTrackTypes.CONTROL.create();
        control.clips().add(new Clip(0, 20, 1f).targetId(D).exitMode(Clip.ExitMode.DRAIN));
        control.clips().add(new Clip(0, 20, 1f).targetId(C));
        return fx(List.of(emitter("d", D, 40), emitter("c", C, 40)), List.of(control));
    }

    /**
     * An empty parent P draining on [0,20) over two emitter children K and S; S has its own clips
     * on [0,10) and [30,40).
     */
    private static FX drainingParent() {
        // P is an empty object whose id K and S take as their parent, so its drain covers both
        // children.
        var p = named(new EmptyFXObject(), "p", P);
        var k = emitter("k", K, 40);
        var s = emitter("s", S, 40);
        under(k, p);
        under(s, p);
        var control = PhotonTrackTypes.CONTROL.create();
        control.clips().add(new Clip(0, 20, 1f).targetId(P).exitMode(Clip.ExitMode.DRAIN));
        control.clips().add(new Clip(0, 10, 1f).targetId(S));
        // A start of 30 and a length of 10 give the range [30,40).
        control.clips().add(new Clip(30, 10, 1f).targetId(S));
        return fx(List.of(p, k, s), List.of(control));
    }

    /**
     * R drains after its clip on [0,10) and is played again by a second clip on [50,70).
     */
    private static FX drainThenAgain() {
        // The second clip, at 50 with length 20, covers [50,70).
        var control = PhotonTrackTypes.CONTROL.create();
        control.clips().add(new Clip(0, 10, 1f).targetId(R).exitMode(Clip.ExitMode.DRAIN));
        control.clips().add(new Clip(50, 20, 1f).targetId(R));
        return fx(List.of(emitter("r", R, 20)), List.of(control));
    }

    /**
     * Writes a source effect and an outer effect that places it as an instance, into a fresh
     * directory per run so that no cached copy is reused.
     */
    private static void writeFixtures(TestContext ctx) {
        // The low 24 bits of nanoTime written in base 36 give a folder name of at most five
        // characters; a new folder each run and a cleared cache make FXHelper read the new files
        // rather than a cached copy.
        dir = ROOT + "/" + Long.toString(System.nanoTime() & 0xffffffL, 36);
        FXHelper.clearCache();

        var k = emitter("k", K, 40);
        var s = emitter("s", S, 40);
        var control = PhotonTrackTypes.CONTROL.create();
        // Targets the source's root itself, so the drain covers every object in the source.
        control.clips().add(new Clip(0, 20, 1f).targetId(FXRuntime.ROOT_UUID).exitMode(Clip.ExitMode.DRAIN));
        control.clips().add(new Clip(30, 10, 1f).targetId(S));
        // Keeps the source's timeline running long after its children end.
        var signals = (SignalTrack) PhotonTrackTypes.SIGNAL.create();
        signals.signals().add(new Signal(200, "late"));
        var inst = named(new FXInstanceObject(Photon.id(dir + "/drain_src")), "i", I);
        try {
            write("drain_src", fx(List.of(k, s), List.of(control, signals)));
            // Any IOException is rethrown unchecked, which fails this step.
            write("drain_outer", fx(List.of(inst), List.of()));
        } catch (IOException e) {
            throw new IllegalStateException("could not write the fixtures", e);
        }
    }

    private static void write(String name, FX fx) throws IOException {
        // Saved as compressed NBT tagged with the editor's project version, at
        // photon/fx/dir/name.fx, the path that Photon.id(dir + "/" + name) resolves to.
        var tag = fx.serializeNBT(Platform.getFrozenRegistry());
        tag.putInt("version", FXProject.VERSION);
        var file = new File(LDLib2.getAssetsDir(), "photon/fx/" + dir + "/" + name + ".fx");
        Files.createDirectories(file.getParentFile().toPath());
        NbtIo.writeCompressed(tag, file.toPath());
    }

    /**
     * Wraps the given objects and tracks in a new FX, used both for playing and for writing to
     * files.
     */
    private static FX fx(List<? extends IFXObject> objects, List<Track> tracks) {
        var fx = new FX();
        fx.getFxData().objects().addAll(objects);
        fx.getFxData().timeline().tracks().addAll(tracks);
        return fx;
    }

    /**
     * Each emitter loops over 40 ticks at a constant rate of 1 and holds at most 40 particles;
     * lifetime sets how long each particle lives, which the waits in define are timed against.
     */
    private static ParticleEmitter emitter(String name, UUID id, int lifetime) {
        var emitter = named(new ParticleEmitter(), name, id);
        var config = emitter.config;
        config.setLooping(true);
        config.setDuration(40);
        config.setStartLifetime(NumberFunction.constant(lifetime));
        config.setMaxParticles(40);
        config.emission.setEmissionRate(NumberFunction.constant(1));
        return emitter;
    }

    /**
     * Sets the name and the internal id, and returns the same object so the calls can be chained.
     */
    private static <T extends IFXObject> T named(T object, String name, UUID id) {
        object.setName(name);
        object.transform()._setInternalID(id);
        return object;
    }

    /**
     * Makes child a child of parent by storing the parent's id in the child's transform.
     */
    private static void under(IFXObject child, IFXObject parent) {
        child.transform()._setInternalParentID(parent.id());
    }

    /**
     * nameUUIDFromBytes gives a name-based, MD5 UUID, so the same name always yields the same id.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("timeline_drain/" + name).getBytes());
    }

    /**
     * Stops any running effect first, so each play starts with a single effect and a fresh clock.
     */
    private static void play(TestContext ctx, FX template) {
        stop(ctx);
        var player = ctx.requirePlayer();
        var level = player.level();
        // Five blocks ahead of the player, raised by the offset below.
        var origin = player.blockPosition().relative(player.getDirection(), 5);
        var executor = new BlockEffectExecutor(template, level, origin);
        executor.setOffset(0, 1.5, 0);
        executor.setAllowMulti(true);
        ctx.put("executor", executor);
        executor.start();
        // Stored after start() so the steps can read the runtime this start created.
        ctx.put("runtime", executor.getRuntime());
        // Game time at start; elapsed() counts from here.
        ctx.put("playedAt", gameTime(ctx));
    }

    /**
     * Counts game ticks since the last play; the waits in define rely on it.
     */
    private static long elapsed(TestContext ctx) {
        return gameTime(ctx) - (long) ctx.get("playedAt");
    }

    /**
     * destroy(true) drops the effect at once; removing the executor key makes another stop do
     * nothing.
     */
    private static void stop(TestContext ctx) {
        var executor = (BlockEffectExecutor) ctx.get("executor");
        if (executor != null && executor.getRuntime() != null) {
            executor.getRuntime().destroy(true);
        }
        ctx.state().remove("executor");
    }

    private static FXRuntime runtime(TestContext ctx) {
        return (FXRuntime) ctx.get("runtime");
    }

    private static long gameTime(TestContext ctx) {
        return ctx.requirePlayer().level().getGameTime();
    }

    /**
     * Fails the scenario through require if the id is missing from the current runtime or is not a
     * particle emitter.
     */
    private static ParticleEmitter emitter(TestContext ctx, UUID id) {
        var object = runtime(ctx).objects.get(id);
        ctx.require("object " + id + " is in the runtime", object instanceof ParticleEmitter);
        return (ParticleEmitter) object;
    }

    private static FXInstanceObject instance(TestContext ctx) {
        // The instance is looked up under I, the id it was given in writeFixtures.
        var object = runtime(ctx).objects.get(I);
        ctx.require("the instance is in the runtime", object instanceof FXInstanceObject);
        return (FXInstanceObject) object;
    }

    /**
     * Reads the non-public {@code isDiscarded()} of {@link FXObject} by reflection.
     */
    private static boolean discarded(FXObject object) {
        try {
            var method = FXObject.class.getDeclaredMethod("isDiscarded");
            method.setAccessible(true);
            return (boolean) method.invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverse path order deletes files and child folders before the folders that contain them.
     */
    private static void deleteTree(File root) {
        if (!root.exists()) return;
        try (var walk = Files.walk(root.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {}
    }
}
