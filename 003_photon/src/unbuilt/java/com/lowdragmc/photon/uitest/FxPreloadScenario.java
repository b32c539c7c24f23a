/*
 * Checks that effect preloading leaves nothing to load during play, driving a fixed sequence of
 * scenario steps. writeFixtures first writes flat textures and five .fx files ("parent", "child",
 * "control", "sync", "kept") into a fresh subdirectory. Later steps preload them three ways:
 * asynchronously, with preloadNow, and with keepPreloaded across a resource reload. Each preloaded
 * effect is then played and measured. Steps share state through TestContext keys ("preload",
 * "compilesBeforePlay", "texturesBeforePlay", "executor") and through the static dir, so fx() and
 * texture() only name this run's files once writeFixtures has run. play stores the baselines that
 * checkNothingLoaded and newTextures compare against, and the teardown stops any running effect
 * before deleting the generated trees.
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
import com.lowdragmc.photon.client.PhotonShaders;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXPreloader;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamConfig;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SubEmittersSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.TrailsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.CustomShaderMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaPresets;
import com.lowdragmc.photon.client.gameobject.emitter.data.model.ObjModelSource;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.MeshData;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.lowdragmc.photon.core.mixins.accessor.ParticleEngineAccessor;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Checks that preloading an effect warms everything it needs: after preloading,
 * playing the effect compiles no program (PhotonShaders' instance counter) and loads no
 * texture (the TextureManager's byPath map) - across particles, trails, ARA trails,
 * beams, models, sub-emitters, texture, custom-shader and KILA materials.
 * <p>
 * A {@code control} effect that is never preloaded shows that the same checks do catch
 * programs and textures loaded lazily while playing.
 */
@LDLRegisterClient(name = "fx_preload", group = "photon", registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY)
public class FxPreloadScenario implements UIScenario {
    /** Assets tree the fixtures are generated into. */
    private static final String ROOT = "uitest_preload";
    /**
     * Starts as ROOT and is replaced by writeFixtures with a per-run subdirectory; fx() and
     * texture() read it, so ids built before the first step would point at ROOT itself.
     */
    private static String dir = ROOT;

    @Override
    public void define(ScenarioBuilder s) {
        // The steps run in the order chained here, and each step reads back through ctx.get the
        // values an earlier step stored with ctx.put.
        s
            // ---- generate and point at the fixtures ----
            .step("write the fixtures", FxPreloadScenario::writeFixtures)
            .step("look straight ahead", ctx -> {
                // Pitch 0 keeps the effects placed five blocks ahead in front of the camera; xRotO
                // is set too so the previous-frame pitch does not blend into the first frames.
                var player = ctx.requirePlayer();
                player.setXRot(0);
                player.xRotO = 0;
            }).frames(4)

            // ---- preload the parent asynchronously ----
            .step("preload the parent asynchronously", ctx -> {
                // Both baselines are taken before preload is called, so the elapsed time and the
                // compile count cover only the preload and the frames spent waiting for it.
                ctx.put("preloadStart", System.nanoTime());
                ctx.put("compilesBeforePreload", PhotonShaders.shaderInstancesCreated());
                // preload returns a CompletableFuture that is kept in the context; the waitUntil
                // below polls isDone on it.
                ctx.put("preload", FXHelper.preload(fx("parent")));
            })
            // The preload completes on a later frame; wait for it.
            .timeoutMs(60_000)
            .waitUntil("the async preload completes", ctx -> ((CompletableFuture<?>) ctx.get("preload")).isDone())
            .step("the async preload warmed the parent and the child it spawns", ctx -> {
                // Nanoseconds over 1_000_000 give whole milliseconds, e.g. 2_500_000_000 ns
                // becomes 2500 ms; the span includes the frames waited.
                var ms = (System.nanoTime() - (long) ctx.get("preloadStart")) / 1_000_000L;
                // Programs compiled by the preload are only logged; the pass/fail check comes
                // after playing.
                var compiled = PhotonShaders.shaderInstancesCreated() - (int) ctx.get("compilesBeforePreload");
                ctx.log("async preload: %d ms, %d programs compiled".formatted(ms, compiled));
                // The future is already done here, so getNow returns its value; a null result
                // fails the next check, while an exceptional completion makes getNow throw.
                var parent = (FX) ((CompletableFuture<?>) ctx.get("preload")).getNow(null);
                // The identity test requires the future's result to be the very instance the cache
                // holds, not merely an equal one.
                ctx.check("the preload completed with the definition", parent != null && parent == FXHelper.getCachedFX(fx("parent")),
                    "the cached parent", parent);
                // the sub-emitter's effect is preloaded along with the parent
                var child = FXHelper.getCachedFX(fx("child"));
                // "child" is referenced only by the spawner's sub-emitter location, so a hit here
                // shows preloading follows sub-emitter references.
                ctx.check("the sub-emitter's effect was loaded too", child != null,
                    "cached", child);
                ctx.check("no render-thread work is left over", FXPreloader.pendingJobs() == 0,
                    0, FXPreloader.pendingJobs());
                // Letters a to g cover every texture of the parent (g is shared by the beam and
                // the spawner), and h is the child's.
                checkTexturesLoaded(ctx, List.of("a", "b", "c", "d", "e", "f", "g", "h"));
            })

            // ---- play the preloaded parent: nothing must compile or load ----
            .step("play the preloaded parent", ctx -> play(ctx, "parent")).ticks(30)
            .step("playing it compiled and loaded nothing", ctx -> {
                // Compares against the baselines play stored just before this effect started.
                checkNothingLoaded(ctx, "parent");
                checkDrew(ctx, "parent");
                // checkDrew only looks at the parent's own runtime objects, so the child spawned
                // by the sub-emitter is counted separately in the particle engine.
                var childParticles = childParticles(ctx);
                ctx.check("the sub-emitter spawned its effect", childParticles > 0,
                    "> 0 particles", childParticles);
            })
            .step("stop the parent", FxPreloadScenario::stop)

            // ---- control: an effect that was never preloaded, so playing it catches exactly
            //      what the checks exist to catch ----
            .step("play a control that was never preloaded", ctx -> play(ctx, "control")).ticks(30)
            .step("the measurement catches what the control loads lazily", ctx -> {
                // A positive count for an effect that was never preloaded shows the counter does
                // see compiles made lazily during play, including those made by the getFX call
                // inside play.
                var compiles = PhotonShaders.shaderInstancesCreated() - (int) ctx.get("compilesBeforePlay");
                ctx.check("the control compiled programs while playing", compiles > 0,
                    "> 0", compiles);

                var fresh = newTextures(ctx);
                // Texture i is used only by the control, so it can only have entered byPath during
                // play.
                ctx.check("the control loaded its texture while playing", fresh.contains(texture("i")),
                    texture("i"), fresh);
                checkDrew(ctx, "control");
            })

            // ---- preloadNow: synchronous, on the spot ----
            .step("stop the control", FxPreloadScenario::stop)
            .step("preloadNow does everything on the spot", ctx -> {
                // Baseline for the logged compile count of the synchronous preload.
                var before = PhotonShaders.shaderInstancesCreated();
                var start = System.nanoTime();
                // Unlike preload(), the effect is warm the moment the call returns
                var fx = FXHelper.preloadNow(fx("sync"));
                var ms = (System.nanoTime() - start) / 1_000_000L;
                ctx.log("preloadNow: %d ms, %d programs compiled".formatted(ms,
                    PhotonShaders.shaderInstancesCreated() - before));
                // The checks run directly after the call with no frames in between, so a warm
                // result here cannot come from later frames.
                ctx.check("preloadNow returned the definition", fx != null, "an FX", fx);
                ctx.check("nothing was queued for later frames", FXPreloader.pendingJobs() == 0,
                    0, FXPreloader.pendingJobs());
                // Texture j belongs only to the sync effect.
                checkTexturesLoaded(ctx, List.of("j"));
            })

            // ---- play the preloadNow'd effect: nothing must compile or load ----
            .step("play the effect preloadNow warmed", ctx -> play(ctx, "sync")).ticks(30)
            .step("playing it compiled and loaded nothing", ctx -> {
                checkNothingLoaded(ctx, "sync");
                checkDrew(ctx, "sync");
            })
            .step("stop the sync effect", FxPreloadScenario::stop)

            // ---- keepPreloaded survives a resource reload: the effect is preloaded again
            //      while the loading overlay is still up.
            .step("keep an effect preloaded", ctx -> FXHelper.keepPreloaded(fx("kept")))
            .timeoutMs(60_000)
            .waitUntil("the kept effect is preloaded right away", ctx ->
                FXHelper.getCachedFX(fx("kept")) != null && FXPreloader.pendingJobs() == 0)
            .step("reload the resources, which drops every loaded effect", ctx ->
                ctx.put("reload", ctx.mc().reloadResourcePacks()))
            .timeoutMs(180_000)
            .waitUntil("the reload finishes", ctx -> {
                // Both conditions are needed: the reload future can finish while the loading
                // overlay is still shown, and play should start only once the overlay is gone.
                var reload = (CompletableFuture<?>) ctx.get("reload");
                return reload.isDone() && ctx.mc().getOverlay() == null;
            }).frames(4)
            .step("the reload preloaded the kept effect behind the loading screen", ctx -> {
                // The reload drops loaded effects, so a cache hit here means keepPreloaded loaded
                // the effect again during the reload.
                var kept = FXHelper.getCachedFX(fx("kept"));
                ctx.check("the kept effect is loaded", kept != null, "cached", kept);
                // Texture k belongs only to the kept effect.
                checkTexturesLoaded(ctx, List.of("k"));
            })
            .step("play the kept effect", ctx -> play(ctx, "kept")).ticks(30)
            .step("playing it compiled and loaded nothing", ctx -> {
                checkNothingLoaded(ctx, "kept");
                checkDrew(ctx, "kept");
            })
            .step("stop the kept effect", FxPreloadScenario::stop);

        // stop is null-safe, so the teardown also works when a step failed before anything played.
        s.teardown("stop the effect and delete the fixtures", ctx -> {
            stop(ctx);
            // Deleting from ROOT rather than dir also removes subdirectories left by earlier runs.
            deleteTree(new File(LDLib2.getAssetsDir(), "photon/fx/" + ROOT));
            deleteTree(new File(LDLib2.getAssetsDir(), "photon/textures/" + ROOT));
        });
    }

    /**
     * Builds the id of an effect file written by write, e.g. dir "uitest_preload/9zldr" and name
     * "parent" give "uitest_preload/9zldr/parent".
     */
    private static ResourceLocation fx(String name) {
        return Photon.id(dir + "/" + name);
    }

    /**
     * The path mirrors the file written under photon/textures, e.g. letter "a" gives
     * "textures/<dir>/a.png".
     */
    private static ResourceLocation texture(String name) {
        return Photon.id("textures/" + dir + "/" + name + ".png");
    }

    // ---- fixtures ----

    private static void writeFixtures(TestContext ctx) {
        // A fresh subdirectory per run, so every run's fixtures are new files
        dir = ROOT + "/" + Long.toString(System.nanoTime() & 0xFFFFFFL, 36);
        // 11 flat textures, one per letter
        var colors = new int[]{
            0xFF3050FF, 0xFF30FF50, 0xFFFF5030, 0xFFFFD030, 0xFF30D0FF, 0xFFD030FF, 0xFFFFFFFF,
            0xFF8080FF, 0xFF80FF80, 0xFFFF8080, 0xFF808080};
        // Letter i uses colors[i], so the two arrays line up one to one.
        var letters = "abcdefghijk";
        try {
            for (int i = 0; i < letters.length(); i++) {
                // Each texture is written to photon/textures/<dir>/<letter>.png under the assets
                // directory, which texture(letter) names.
                var file = new File(LDLib2.getAssetsDir(), "photon/textures/" + dir + "/" + letters.charAt(i) + ".png");
                Files.createDirectories(file.getParentFile().toPath());
                // try-with-resources closes the NativeImage, which holds native memory, after each
                // file is written.
                try (var image = new NativeImage(16, 16, false)) {
                    image.fillRect(0, 0, 16, 16, colors[i]);
                    image.writeToFile(file.toPath());
                }
            }

            // parent: particle systems with different materials and render modes, plus a
            // spawner whose birth event spawns the child effect.
            var spawner = particles("spawner", new TextureMaterial(texture("g")), false);
            // A rate of 0 leaves the single burst of one particle as the spawner's only emission.
            spawner.config.emission.setEmissionRate(NumberFunction.constant(0));
            spawner.config.setStartLifetime(NumberFunction.constant(200));
            var burst = new EmissionSetting.Burst();
            burst.setCount(NumberFunction.constant(1));
            // With one cycle the burst fires once instead of repeating.
            burst.cycles = 1;
            spawner.config.emission.getBursts().add(burst);
            // The sub-emitters setting must be enabled, or the emitter added below would never
            // fire.
            spawner.config.subEmitters.setEnable(true);
            var sub = new SubEmittersSetting.Emitter();
            sub.setFxLocation(fx("child"));
            // On Birth, with probability 1, every spawned particle starts the child effect.
            sub.setEvent(SubEmittersSetting.Event.Birth);
            sub.setEmitProbability(NumberFunction.constant(1));
            spawner.config.subEmitters.getEmitters().add(sub);

            // texture materials: CPU, and GPU-instanced with a custom mask
            var cpu = particles("cpu", new TextureMaterial(texture("a")), false);
            var gpu = particles("instanced_mask", new TextureMaterial(texture("b")), true);
            // Enabling the custom mask gives the instanced renderer one more feature to warm.
            gpu.config.renderer.getCustomMask().setEnable(true);

            // model render mode
            var obj = particles("model", new TextureMaterial(texture("c")), true);
            obj.config.renderer.setRenderMode(ParticleRendererSetting.Mode.Model);
            // Model mode needs the sphere mesh, so preloading has a model to load as well as a
            // texture.
            obj.config.renderer.setModel(new MeshData(new ObjModelSource(Photon.id("models/sphere.obj"))));

            // trails and ARA trails, each with its own texture
            var trail = particles("trails", new TextureMaterial(texture("d")), true);
            trail.config.trails.setEnable(true);
            trail.config.trails.config.renderer.setUseGPUInstance(true);
            // The trail renderer has its own material list, so texture e is a separate load from
            // the particle texture d.
            setMaterial(trail.config.trails.config.renderer.getMaterials(), new TextureMaterial(texture("e")));

            var ara = particles("ara", new TextureMaterial(texture("d")), false);
            ara.config.trails.setEnable(true);
            // ARA trails read araConfig rather than config, so the material is set on araConfig's
            // renderer.
            ara.config.trails.setTrailType(TrailsSetting.TrailType.ARA_TRAIL);
            ara.config.trails.araConfig.renderer.setUseGPUInstance(true);
            setMaterial(ara.config.trails.araConfig.renderer.getMaterials(), new TextureMaterial(texture("f")));

            // beam with its own texture
            var beamConfig = new BeamConfig();
            // The beam reuses texture g, so it adds no new texture to the parent's set.
            setMaterial(beamConfig.renderer.getMaterials(), new TextureMaterial(texture("g")));
            var beam = new BeamEmitter(beamConfig);
            beam.setName("beam");

            // KILA materials, instanced and not
            var kilaInstanced = particles("kila_instanced", KilaPresets.FIRE.create(), true);
            var kilaStacked = particles("kila_stacked", KilaPresets.JET_EXHAUST.create(), false);
            write("parent", cpu, gpu, kilaInstanced, kilaStacked,
                particles("custom_shader", new CustomShaderMaterial(Photon.id("circle")), true),
                obj, trail, ara, beam, spawner);

            // child: the sub-emitter's effect
            var childKila = particles("child_kila", KilaPresets.SMOKE.create(), true);
            var childTexture = particles("child_texture", new TextureMaterial(texture("h")), true);
            // particles() turns looping on; the child effects turn it off again so they play
            // through once.
            childKila.config.setLooping(false);
            childTexture.config.setLooping(false);
            write("child", childKila, childTexture);

            // control: no preload runs before it plays, so the measurement has something
            // to catch - a custom shader, a texture and a KILA material
            write("control",
                particles("control_custom", new CustomShaderMaterial(Photon.id("circle")), true),
                particles("control_texture", new TextureMaterial(texture("i")), true),
                particles("control_kila", KilaPresets.LIGHTNING.create(), false));

            // sync: warmed by preloadNow
            write("sync",
                particles("sync_custom", new CustomShaderMaterial(Photon.id("circle")), true),
                particles("sync_texture", new TextureMaterial(texture("j")), false),
                particles("sync_kila", KilaPresets.PORTAL.create(), true));

            // kept: kept preloaded across the resource reload
            write("kept",
                particles("kept_custom", new CustomShaderMaterial(Photon.id("circle")), false),
                particles("kept_texture", new TextureMaterial(texture("k")), true),
                particles("kept_kila", KilaPresets.HEAT_HAZE.create(), true));
        } catch (IOException e) {
            // require with false fails the scenario and reports the IOException in its message.
            ctx.require("the fixtures were written: " + e, false);
        }
    }

    /**
     * Every effect here shares these settings: looping over 40, lifetime 30, up to 16 particles,
     * emission 0.5; only the name, material and gpu flag differ.
     */
    private static ParticleEmitter particles(String name, IMaterial material, boolean gpu) {
        var emitter = new ParticleEmitter();
        emitter.setName(name);
        var config = emitter.config;
        config.setLooping(true);
        config.setDuration(40);
        config.setStartLifetime(NumberFunction.constant(30));
        config.setStartSpeed(NumberFunction.constant(0.1f));
        config.setStartSize(new NumberFunction3(0.4, 0.4, 0.4));
        config.setMaxParticles(16);
        config.emission.setEmissionRate(NumberFunction.constant(0.5f));
        // The gpu flag chooses between the instanced and non-instanced renderer, so both paths are
        // preloaded.
        config.renderer.setUseGPUInstance(gpu);
        setMaterial(config.renderer.getMaterials(), material);
        return emitter;
    }

    /**
     * Clears any default entries so the renderer ends up with exactly the one given material.
     */
    private static void setMaterial(List<MaterialSetting> materials, IMaterial material) {
        materials.clear();
        materials.add(new MaterialSetting(material));
    }

    /**
     * Builds an FX from the given objects and writes it as compressed NBT to
     * photon/fx/<dir>/<name>.fx, the file fx(name) refers to.
     */
    private static void write(String name, IFXObject... objects) throws IOException {
        var fx = new FX();
        fx.getFxData().objects().addAll(List.of(objects));
        // Serializes with the platform's frozen registry.
        var tag = fx.serializeNBT(Platform.getFrozenRegistry());
        // mark the file with the editor's current format version
        tag.putInt("version", FXProject.VERSION);
        var file = new File(LDLib2.getAssetsDir(), "photon/fx/" + dir + "/" + name + ".fx");
        Files.createDirectories(file.getParentFile().toPath());
        NbtIo.writeCompressed(tag, file.toPath());
    }

    // ---- play / measure ----

    private static void play(TestContext ctx, String name) {
        // Stopping first ends any effect still running from an earlier step, so it cannot load
        // anything after the baselines are taken.
        stop(ctx);
        ctx.put("compilesBeforePlay", PhotonShaders.shaderInstancesCreated());
        // Set.copyOf snapshots the keys, because byPath is the live map and would keep changing.
        ctx.put("texturesBeforePlay", Set.copyOf(textures(ctx).keySet()));

        // getFX runs after the baselines, so anything it loads for a cold effect counts as loaded
        // during play.
        var fx = FXHelper.getFX(fx(name));
        ctx.require("the " + name + " effect loads", fx != null);
        var player = ctx.requirePlayer();
        // five blocks ahead of the player
        var executor = new BlockEffectExecutor(fx, player.level(),
            player.blockPosition().relative(player.getDirection(), 5));
        executor.setOffset(0, 1.5, 0);
        executor.setAllowMulti(true);
        executor.start();
        // Stored so that stop and checkDrew can find the running runtime.
        ctx.put("executor", executor);
    }

    /**
     * Destroys the running runtime, if any, and drops the key, so a later checkDrew fails instead
     * of seeing a stopped effect.
     */
    private static void stop(TestContext ctx) {
        var executor = (BlockEffectExecutor) ctx.get("executor");
        if (executor != null && executor.getRuntime() != null) {
            executor.getRuntime().destroy(true);
        }
        ctx.state().remove("executor");
    }

    /**
     * ctx.getField reads the private byPath field, and the unchecked cast gives it its known key
     * and value types.
     */
    @SuppressWarnings("unchecked")
    private static Map<ResourceLocation, AbstractTexture> textures(TestContext ctx) {
        // the TextureManager's loaded textures, read through its private byPath field
        return (Map<ResourceLocation, AbstractTexture>) ctx.getField(ctx.mc().getTextureManager(), "byPath");
    }

    private static Set<ResourceLocation> newTextures(TestContext ctx) {
        // A TreeSet copy leaves byPath untouched and gives a sorted list for the failure report.
        var added = new TreeSet<ResourceLocation>(textures(ctx).keySet());
        // Whatever remains after removing the baseline was added after play stored
        // "texturesBeforePlay".
        added.removeAll((Collection<?>) ctx.get("texturesBeforePlay"));
        return added;
    }

    private static void checkTexturesLoaded(TestContext ctx, List<String> letters) {
        TextureManager manager = ctx.mc().getTextureManager();
        // getTexture with a null default returns null for a location the manager has never
        // registered.
        var missing = letters.stream().map(FxPreloadScenario::texture)
            .filter(location -> manager.getTexture(location, null) == null)
            .toList();
        ctx.check("its textures were loaded", missing.isEmpty(), "all " + letters.size(), "missing " + missing);
    }

    /**
     * Both deltas use baselines written by play, so play must have run for this name first.
     */
    private static void checkNothingLoaded(TestContext ctx, String name) {
        var compiles = PhotonShaders.shaderInstancesCreated() - (int) ctx.get("compilesBeforePlay");
        ctx.check("no program was compiled while " + name + " played", compiles == 0,
            0, compiles);

        var fresh = newTextures(ctx);
        ctx.check("no texture was loaded while " + name + " played", fresh.isEmpty(),
            "none", fresh);
    }

    /**
     * An effect can start and still draw nothing, so emitters with no live particles are reported
     * by name.
     */
    private static void checkDrew(TestContext ctx, String name) {
        // a particle emitter without particles draws nothing
        var executor = (BlockEffectExecutor) ctx.get("executor");
        var runtime = executor == null ? null : executor.getRuntime();
        // require stops the step here if nothing is running, before runtime is dereferenced.
        ctx.require("the " + name + " effect is running", runtime != null);
        // Objects that are not IParticleEmitter, or that have particles, are left out of the idle
        // list.
        var idle = runtime.objects.values().stream()
            .filter(o -> o instanceof IParticleEmitter e && e.getParticleAmount() == 0)
            .map(IFXObject::getName)
            .toList();
        ctx.check("every emitter of " + name + " has particles to draw", idle.isEmpty(),
            "none idle", idle);
    }

    /** Counts the particles of the child effect's emitters, which live in the particle engine. */
    private static int childParticles(TestContext ctx) {
        // The accessor exposes the engine's particle queues, which the child's emitters join.
        var engine = (ParticleEngineAccessor) ctx.mc().particleEngine;
        int count = 0;
        // The queues are scanned across all keys, since the child's emitters can sit in any of
        // them.
        for (var queue : engine.getParticles().values()) {
            for (var particle : queue) {
                // The "child_" prefix matches both emitters written into the child effect and no
                // others.
                if (particle instanceof IParticleEmitter emitter && particle instanceof IFXObject object
                    && object.getName().startsWith("child_")) {
                    count += emitter.getParticleAmount();
                }
            }
        }
        return count;
    }

    // ---- misc ----

    private static void deleteTree(File root) {
        // Nothing to delete when the tree was never created.
        if (!root.exists()) return;
        // try-with-resources closes the stream that Files.walk keeps open on the directories.
        try (var paths = Files.walk(root.toPath())) {
            // reverse order: children sort before their directories, so each directory is
            // empty when its turn comes
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
