/*
 * Writes fixture effects, textures and a shader graph into the assets directory at runtime, then
 * checks that preloading an FX leaves nothing to compile or load when it later plays. The steps in
 * define run in order and pass state to each other through the TestContext map: keys such as
 * "preload", "compiledBeforePlay", "texturesBeforePlay" and "executor" are put by one step and
 * read by a later one. Each measurement compares a snapshot of photon's compiled render pipelines
 * or of the texture manager's entries taken before a call with the state after it. The static dir
 * field, which writeFixtures assigns, must be set before fx, texture or graphFile build any
 * location, because all of them derive from it.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXPreloader;
import com.lowdragmc.photon.client.fx.FXRuntime;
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
import com.lowdragmc.photon.client.gameobject.emitter.data.material.ShaderGraphMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaPresets;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.export.KilaGraphExport;
import com.lowdragmc.photon.client.gameobject.emitter.data.model.ObjModelSource;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.MeshData;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.lowdragmc.photon.client.shadergraph.runtime.ShaderGraphRuntime;
import com.lowdragmc.photon.core.mixins.accessor.DeviceCachesAccessor;
import com.lowdragmc.photon.core.mixins.accessor.GpuDeviceAccessor;
import com.lowdragmc.photon.core.mixins.accessor.ParticleEngineAccessor;
import com.lowdragmc.photon.core.mixins.accessor.TextureManagerAccessor;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.resource.ShaderGraphResource;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

/// Preloading an FX ahead of the frame it is needed: [FXHelper#preload] loads the FX and the
/// sub-emitter effects it spawns and warms the programs and textures it draws with, so that
/// playing it afterwards compiles nothing and loads no texture. A control that was *not* preloaded
/// does both the moment it plays.
/// The fixtures are written to the assets directory at runtime and deleted again in the teardown.
@LDLRegisterClient(name = "fx_preload", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class FxPreloadScenario implements UIScenario {

    /**
     * The parent folder of every run's fixtures under photon/fx and photon/textures; the teardown
     * deletes these whole trees, so each run's random subdirectory beneath them goes too.
     */
    private static final String ROOT = "uitest_preload";

    /// The fixture directory of this run: a random token under [#ROOT], assigned by [#writeFixtures].
    private static String dir = ROOT;

    @Override
    public void define(ScenarioBuilder s) {
        // Writing the fixtures must come first, since every later step builds its locations from
        // dir, and writeFixtures assigns it.
        s.step("write the fixtures", FxPreloadScenario::writeFixtures)
                .step("look straight ahead", ctx -> {
                    LocalPlayer player = ctx.requirePlayer();
                    player.setXRot(0.0F);
                    // The previous-tick pitch is set as well, so interpolation between the old and
                    // new pitch does not tilt the view; the four frames that follow let it settle.
                    player.xRotO = 0.0F;
                }).frames(4)
                // I. Preload the parent — and, through it, the child it spawns.
                .step("preload the parent asynchronously", ctx -> {
                    // The start time and the pipeline snapshot are taken before preload is called,
                    // so anything the preload compiles shows up as new.
                    ctx.put("preloadStart", System.nanoTime());
                    ctx.put("compiledBeforePreload", compiledPipelines());
                    // The returned future is stored under "preload" and polled by the following
                    // waitUntil through isDone.
                    ctx.put("preload", FXHelper.preload(fx("parent")));
                })
                .timeoutMs(60000)
                .waitUntil("the async preload completes", ctx -> ((CompletableFuture<?>) ctx.get("preload")).isDone())
                .step("the async preload warmed the parent and the child it spawns", ctx -> {
                    // Nanoseconds become milliseconds by dividing by 1,000,000; for example
                    // 2,500,000,000 ns logs as 2500 ms.
                    long ms = (System.nanoTime() - (long) ctx.get("preloadStart")) / 1000000;
                    int compiled = newPipelines(ctx, "compiledBeforePreload").size();
                    ctx.log("async preload: %d ms, %d programs compiled".formatted(ms, compiled));
                    // The wait has already seen the future finish, so getNow reads its value
                    // without blocking; null is only the fallback argument.
                    FX result = ((CompletableFuture<FX>) ctx.get("preload")).getNow(null);
                    // Identity with the cached entry shows that the future yields the very
                    // instance the cache hands to play later.
                    ctx.check("the preload completed with the definition",
                            result != null && result == FXHelper.getCachedFX(fx("parent")),
                            "the cached parent", result);
                    // The child is never preloaded directly; it is only named by the spawner's
                    // sub-emitter, so finding it cached shows that the preload followed that
                    // reference.
                    FX child = FXHelper.getCachedFX(fx("child"));
                    ctx.check("the sub-emitter's effect was loaded too", child != null, "cached", child);
                    // Zero pending jobs means any render-thread part of the preload had finished
                    // by the time the future completed.
                    ctx.check("no render-thread work is left over", FXPreloader.pendingJobs() == 0,
                            0, FXPreloader.pendingJobs());
                    // These are the textures the parent's emitters use, plus h from the child and
                    // m, which is never written; d and g each serve two emitters, and i, j and k
                    // belong to the other effects.
                    checkTexturesLoaded(ctx, List.of("a", "b", "c", "d", "e", "f", "g", "h", "l", "m"));
                })
                // II. Play it: nothing left to do.
                .step("play the preloaded parent", ctx -> play(ctx, "parent")).ticks(30)
                .step("playing it compiled and loaded nothing", ctx -> {
                    // play took fresh snapshots just before starting, so this compares against the
                    // state right before the parent played.
                    checkNothingLoaded(ctx, "parent");
                    checkDrew(ctx, "parent");
                    // childParticles only counts emitters whose name starts with "child_", which
                    // exist only if the spawner's birth event spawned the child effect.
                    int particles = childParticles(ctx);
                    ctx.check("the sub-emitter spawned its effect", particles > 0, "> 0 particles", particles);
                })
                .step("stop the parent", FxPreloadScenario::stop)
                // III. The control: never preloaded, so compiling and the first texture load happen
                // while it plays.
                .step("play a control that was never preloaded", ctx -> play(ctx, "control")).ticks(30)
                .step("the measurement catches what the control loads lazily", ctx -> {
                    // The control was never preloaded, so here new pipelines are required: the
                    // check passes only when at least one photon pipeline appeared while it
                    // played.
                    List<String> compiled = newPipelines(ctx, "compiledBeforePlay");
                    ctx.check("the control compiled programs while playing", !compiled.isEmpty(), "> 0", compiled.size());
                    Set<Identifier> added = newTextures(ctx);
                    // Among the additions only texture i is required, the one file the control's
                    // own texture material points at.
                    ctx.check("the control loaded its texture while playing", added.contains(texture("i")), texture("i"), added);
                    checkDrew(ctx, "control");
                })
                .step("stop the control", FxPreloadScenario::stop)
                // IV. `preloadNow` does the whole preload on the spot.
                .step("preloadNow does everything on the spot", ctx -> {
                    // preloadNow works synchronously, so it is timed around the call itself and
                    // needs no wait step.
                    ctx.put("compiledBeforePreloadNow", compiledPipelines());
                    long start = System.nanoTime();
                    FX fx = FXHelper.preloadNow(fx("sync"));
                    ctx.log("preloadNow: %d ms, %d programs compiled".formatted(
                            (System.nanoTime() - start) / 1000000,
                            newPipelines(ctx, "compiledBeforePreloadNow").size()));
                    ctx.check("preloadNow returned the definition", fx != null, "an FX", fx);
                    // Checked right after the call returns, zero pending jobs shows nothing was
                    // deferred to later frames.
                    ctx.check("nothing was queued for later frames", FXPreloader.pendingJobs() == 0,
                            0, FXPreloader.pendingJobs());
                    checkTexturesLoaded(ctx, List.of("j"));
                })
                .step("play the effect preloadNow warmed", ctx -> play(ctx, "sync")).ticks(30)
                .step("playing it compiled and loaded nothing", ctx -> {
                    checkNothingLoaded(ctx, "sync");
                    checkDrew(ctx, "sync");
                })
                .step("stop the sync effect", FxPreloadScenario::stop)
                // V. A kept effect is preloaded again during a resource reload.
                .step("keep an effect preloaded", ctx -> FXHelper.keepPreloaded(fx("kept")))
                .timeoutMs(60000)
                .waitUntil("the kept effect is preloaded right away", ctx -> FXHelper.getCachedFX(fx("kept")) != null
                        && FXPreloader.pendingJobs() == 0)
                .step("reload the resources, which drops every loaded effect",
                        ctx -> ctx.put("reload", ctx.mc().reloadResourcePacks()))
                .timeoutMs(180000)
                .waitUntil("the reload finishes", ctx -> ((CompletableFuture<Void>) ctx.get("reload")).isDone()
                        && ctx.mc().getOverlay() == null)
                .frames(4)
                .step("the reload preloaded the kept effect behind the loading screen", ctx -> {
                    // The reload drops loaded effects, so finding the kept effect cached again
                    // shows that the reload preloaded it.
                    FX kept = FXHelper.getCachedFX(fx("kept"));
                    ctx.check("the kept effect is loaded", kept != null, "cached", kept);
                    checkTexturesLoaded(ctx, List.of("k"));
                })
                .step("play the kept effect", ctx -> play(ctx, "kept")).ticks(30)
                .step("playing it compiled and loaded nothing", ctx -> {
                    checkNothingLoaded(ctx, "kept");
                    checkDrew(ctx, "kept");
                })
                .step("stop the kept effect", FxPreloadScenario::stop);

        // stop checks for a missing executor, so it is harmless when no effect is running at
        // teardown.
        s.teardown("stop the effect and delete the fixtures", ctx -> {
            stop(ctx);
            // Removing the kept entry means later resource reloads stop preloading an effect whose
            // files are deleted below.
            unkeep(fx("kept"));
            deleteTree(new File(LDLib2.getAssetsDir(), "photon/fx/" + ROOT));
            deleteTree(new File(LDLib2.getAssetsDir(), "photon/textures/" + ROOT));
            // The graph file lies outside the ROOT trees, named after this run's dir, so it is
            // deleted on its own.
            File graph = graphFile();
            // The runtime is only invalidated when the file was actually deleted.
            if (graph.delete()) {
                ShaderGraphRuntime.invalidate(new FilePath(graph));
            }
        });
    }

    /// Removes the effect from [FXPreloader]'s private kept set through reflection, so later reloads
    /// no longer preload it.
    private static void unkeep(Identifier fxLocation) {
        try {
            // KEPT is read as a static field, hence get(null); a missing field or denied access is
            // rethrown as an IllegalStateException carrying the cause.
            Field kept = FXPreloader.class.getDeclaredField("KEPT");
            kept.setAccessible(true);
            ((Set<?>) kept.get(null)).remove(fxLocation);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not stop keeping " + fxLocation, e);
        }
    }

    /// The location of a fixture FX of this run.
    private static Identifier fx(String name) {
        // For example, with dir "uitest_preload/9zldr" the name "parent" becomes the path
        // "uitest_preload/9zldr/parent" under Photon.id, matching the .fx file write puts beneath
        // photon/fx.
        return Photon.id(dir + "/" + name);
    }

    /// The location of a fixture texture of this run.
    private static Identifier texture(String name) {
        // The path mirrors the file writeFixtures writes beneath photon/textures; for example "a"
        // becomes "textures/uitest_preload/9zldr/a.png".
        return Photon.id("textures/" + dir + "/" + name + ".png");
    }

    /// Writes the fixture textures, the shader graph and the FX files of this run into the assets
    /// directory. Every texture has its own colour.
    private static void writeFixtures(TestContext ctx) {
        // Masking keeps the low 24 bits of nanoTime, 0 to 16,777,215, which base 36 writes in at
        // most five characters; the largest gives "9zldr". A new token per run gives new
        // locations, so nothing cached under an earlier run's names is reused.
        dir = ROOT + "/" + Long.toString(System.nanoTime() & 0xFFFFFFL, 36);
        // The colours are indexed in step with the letters below, twelve of each.
        int[] colors = {
                0xFF3050FF, 0xFF30FF50, 0xFFFF5030, 0xFFFFD030, 0xFF30D0FF, 0xFFD030FF,
                0xFFFFFFFF, 0xFF8080FF, 0xFF80FF80, 0xFFFF8080, 0xFF808080, 0xFF40A0A0,
        };
        // Letters a to l are written; m, used by the missing_texture emitter, is deliberately
        // absent.
        String names = "abcdefghijkl";
        try {
            for (int i = 0; i < names.length(); i++) {
                File file = new File(LDLib2.getAssetsDir(), "photon/textures/" + dir + "/" + names.charAt(i) + ".png");
                Files.createDirectories(file.getParentFile().toPath());
                // A 16 by 16 image filled with one colour, closed by the try-with-resources block
                // once written.
                try (NativeImage image = new NativeImage(16, 16, false)) {
                    image.fillRect(0, 0, 16, 16, colors[i]);
                    image.writeToFile(file.toPath());
                }
            }

            // A single long-lived particle whose birth spawns the child effect.
            ParticleEmitter spawner = particles("spawner", new TextureMaterial(texture("g")), false);
            // An emission rate of zero leaves the single burst as the only source, so exactly one
            // particle is born.
            spawner.config.emission.setEmissionRate(NumberFunction.constant(0));
            // The lifetime of 200 outlasts the 30 that particles sets, so the spawner's particle
            // stays alive through each 30-tick play.
            spawner.config.setStartLifetime(NumberFunction.constant(200));
            EmissionSetting.Burst burst = new EmissionSetting.Burst();
            burst.setCount(NumberFunction.constant(1));
            burst.cycles = 1;
            spawner.config.emission.getBursts().add(burst);
            // The sub-emitter fires on each particle birth with probability 1, so the one burst
            // particle spawns the child effect once.
            spawner.config.subEmitters.setEnable(true);
            SubEmittersSetting.Emitter sub = new SubEmittersSetting.Emitter();
            sub.setFxLocation(fx("child"));
            sub.setEvent(SubEmittersSetting.Event.Birth);
            sub.setEmitProbability(NumberFunction.constant(1));
            spawner.config.subEmitters.getEmitters().add(sub);

            // An instanced emitter with the renderer's custom mask switched on.
            ParticleEmitter masked = particles("instanced_mask", new TextureMaterial(texture("b")), true);
            masked.config.renderer.getCustomMask().setEnable(true);

            // Model render mode draws the sphere mesh loaded from the OBJ file instead of quads.
            ParticleEmitter model = particles("model", new TextureMaterial(texture("c")), true);
            model.config.renderer.setRenderMode(ParticleRendererSetting.Mode.Model);
            model.config.renderer.setModel(new MeshData(new ObjModelSource(Photon.id("models/sphere.obj"))));

            ParticleEmitter trails = particles("trails", new TextureMaterial(texture("d")), true);
            // The trails have a renderer of their own, instanced and drawing texture e, separate
            // from the emitter's texture d.
            trails.config.trails.setEnable(true);
            trails.config.trails.config.renderer.setUseGPUInstance(true);
            setMaterial(trails.config.trails.config.renderer.getMaterials(), new TextureMaterial(texture("e")));
            ParticleEmitter ara = particles("ara", new TextureMaterial(texture("d")), false);
            ara.config.trails.setEnable(true);
            // The ARA trail type uses araConfig's renderer rather than the regular trail config,
            // so its instancing and texture f are set there.
            ara.config.trails.setTrailType(TrailsSetting.TrailType.ARA_TRAIL);
            ara.config.trails.araConfig.renderer.setUseGPUInstance(true);
            setMaterial(ara.config.trails.araConfig.renderer.getMaterials(), new TextureMaterial(texture("f")));
            // The beam is the only non-particle emitter here and shares texture g with the
            // spawner.
            BeamConfig beamConfig = new BeamConfig();
            setMaterial(beamConfig.renderer.getMaterials(), new TextureMaterial(texture("g")));
            BeamEmitter beam = new BeamEmitter(beamConfig);
            beam.setName("beam");

            // A shader-graph material exported from a Kila material that samples texture `l`.
            KilaMaterial graphSource = new KilaMaterial();
            // Setting texture l on the Kila material before export makes the exported graph sample
            // it.
            graphSource.main.texture.texture = texture("l");
            ParticleEmitter graph = particles("shader_graph", graphMaterial(graphSource), true);

            // A texture that is never written: its location must still count as loaded after the
            // preload.
            ParticleEmitter missing = particles("missing_texture", new TextureMaterial(texture("m")), false);

            // The parent combines twelve objects covering instanced and non-instanced drawing,
            // texture, Kila, custom-shader and shader-graph materials, model, trail, ARA and beam
            // renderers, and the spawner of the child effect.
            write("parent", particles("cpu", new TextureMaterial(texture("a")), false), masked, graph,
                    missing,
                    particles("kila_instanced", KilaPresets.FIRE.create(), true),
                    particles("kila_stacked", KilaPresets.JET_EXHAUST.create(), false),
                    particles("custom_shader", new CustomShaderMaterial(Photon.id("circle")), true),
                    model, trails, ara, beam, spawner);
            // The child effect does not loop.
            ParticleEmitter childKila = particles("child_kila", KilaPresets.SMOKE.create(), true);
            ParticleEmitter childTexture = particles("child_texture", new TextureMaterial(texture("h")), true);
            // particles makes every emitter loop, so the child's two emitters are switched off
            // afterwards.
            childKila.config.setLooping(false);
            childTexture.config.setLooping(false);
            write("child", childKila, childTexture);
            // The control, sync and kept effects each combine the circle custom shader, a texture
            // of their own (i, j, k) and a Kila preset.
            write("control", particles("control_custom", new CustomShaderMaterial(Photon.id("circle")), true),
                    particles("control_texture", new TextureMaterial(texture("i")), true),
                    particles("control_kila", KilaPresets.LIGHTNING.create(), false));
            write("sync", particles("sync_custom", new CustomShaderMaterial(Photon.id("circle")), true),
                    particles("sync_texture", new TextureMaterial(texture("j")), false),
                    particles("sync_kila", KilaPresets.PORTAL.create(), true));
            write("kept", particles("kept_custom", new CustomShaderMaterial(Photon.id("circle")), false),
                    particles("kept_texture", new TextureMaterial(texture("k")), true),
                    particles("kept_kila", KilaPresets.HEAT_HAZE.create(), true));
        } catch (IOException e) {
            // Any write failure stops the scenario through a failed requirement that carries the
            // exception's message.
            ctx.require("the fixtures were written: " + e, false);
        }
    }

    /// Writes the shader graph exported from the given Kila material as a resource and returns a
    /// material that uses it.
    private static ShaderGraphMaterial graphMaterial(KilaMaterial kila) throws IOException {
        // The graph is stored as uncompressed NBT: the serialized graph under "data" and the
        // resource type's name under "type".
        File file = graphFile();
        Files.createDirectories(file.getParentFile().toPath());
        CompoundTag tag = new CompoundTag();
        tag.put("data", ShaderGraphResource.INSTANCE.serializeGraph(KilaGraphExport.export(kila).graph()));
        tag.putString("type", ShaderGraphResource.INSTANCE.getName());
        NbtIo.write(tag, file.toPath());
        // Drops whatever the runtime holds for this file.
        ShaderGraphRuntime.invalidate(new FilePath(file));
        return new ShaderGraphMaterial(new FilePath(file));
    }

    /// The file [#graphMaterial] writes to, among ldlib2's global resources; deleted again in the
    /// teardown.
    private static File graphFile() {
        // Slashes in dir become underscores to form one flat file name; for example
        // "uitest_preload/9zldr" gives "uitest_preload_9zldr" plus the shader-graph extension.
        return new File(LDLib2.getAssetsDir(), "ldlib2/resources/global/"
                + dir.replace('/', '_') + ShaderGraphResource.INSTANCE.getFileExtension());
    }

    /**
     * Builds an emitter with shared defaults: looping over 40 ticks, a constant emission rate of
     * 0.5, particles living 30 ticks, and at most 16 at once.
     */
    private static ParticleEmitter particles(String name, IMaterial material, boolean instanced) {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setName(name);
        ParticleConfig config = emitter.config;
        config.setLooping(true);
        config.setDuration(40);
        config.setStartLifetime(NumberFunction.constant(30));
        config.setStartSpeed(NumberFunction.constant(0.1f));
        config.setStartSize(new NumberFunction3(0.4, 0.4, 0.4));
        config.setMaxParticles(16);
        config.emission.setEmissionRate(NumberFunction.constant(0.5f));
        config.renderer.setUseGPUInstance(instanced);
        setMaterial(config.renderer.getMaterials(), material);
        return emitter;
    }

    private static void setMaterial(List<MaterialSetting> materials, IMaterial material) {
        // Clearing first leaves exactly one material setting, the given material, in place of
        // whatever the renderer started with.
        materials.clear();
        materials.add(new MaterialSetting(material));
    }

    /// Writes an FX file holding the given objects into this run's fixture directory.
    private static void write(String name, IFXObject... objects) throws IOException {
        // The objects go into a fresh FX's data, which is serialized against the frozen registry
        // and written gzip-compressed with the .fx extension.
        FX fx = new FX();
        fx.getFxData().objects().addAll(List.of(objects));
        CompoundTag tag = fx.serializeNBT(Platform.getFrozenRegistry());
        // Stamped with the editor's project version, as the editor writes it.
        tag.putInt("version", FXProject.VERSION);
        File file = new File(LDLib2.getAssetsDir(), "photon/fx/" + dir + "/" + name + ".fx");
        Files.createDirectories(file.getParentFile().toPath());
        NbtIo.writeCompressed(tag, file.toPath());
    }

    // -- playback ------------------------------------------------------------------------------

    /// Plays the named FX five blocks ahead of the player, after recording the compiled pipelines and
    /// loaded textures so the checks can tell what playing it added.
    private static void play(TestContext ctx, String name) {
        // Any earlier effect is stopped first, and both snapshots are taken before getFX, so
        // anything loading the effect compiles or loads counts as happening during play.
        stop(ctx);
        ctx.put("compiledBeforePlay", compiledPipelines());
        // A copy: the texture map itself is live.
        ctx.put("texturesBeforePlay", Set.copyOf(textures(ctx).keySet()));
        FX fx = FXHelper.getFX(fx(name));
        // A missing effect aborts the scenario here rather than failing later on a null.
        ctx.require("the " + name + " effect loads", fx != null);
        LocalPlayer player = ctx.requirePlayer();
        // The effect is anchored five blocks ahead along the direction the player faces and raised
        // 1.5 blocks by the offset below.
        BlockEffectExecutor executor = new BlockEffectExecutor(fx, player.level(),
                player.blockPosition().relative(player.getDirection(), 5));
        executor.setOffset(0, 1.5, 0);
        executor.setAllowMulti(true);
        executor.start();
        // Stored so that stop, checkDrew and the teardown can reach the running effect.
        ctx.put("executor", executor);
    }

    private static void stop(TestContext ctx) {
        BlockEffectExecutor executor = (BlockEffectExecutor) ctx.get("executor");
        if (executor != null && executor.getRuntime() != null) {
            // The runtime may be null, so it is destroyed only when present.
            executor.getRuntime().destroy(true);
        }
        // Removing the key means a later stop or checkDrew does not act on this executor again.
        ctx.state().remove("executor");
    }

    // -- measurements --------------------------------------------------------------------------

    private static Map<Identifier, AbstractTexture> textures(TestContext ctx) {
        // The accessor exposes the texture manager's live path map, which later steps copy before
        // comparing.
        return ((TextureManagerAccessor) ctx.mc().getTextureManager()).photon$byPath();
    }

    private static Set<RenderPipeline> compiledPipelines() {
        // The backend's pipeline cache is reached through accessors; its keys are the pipelines
        // compiled so far.
        DeviceCachesAccessor device = (DeviceCachesAccessor) ((GpuDeviceAccessor) RenderSystem.getDevice()).photon$backend();
        // Only photon's own pipelines are counted.
        HashSet<RenderPipeline> compiled = new HashSet<>();
        for (RenderPipeline pipeline : device.photon$pipelineCache().keySet()) {
            // Only pipelines in the photon namespace count, so pipelines compiled for other
            // rendering don't disturb the checks.
            if ("photon".equals(pipeline.getLocation().getNamespace())) {
                compiled.add(pipeline);
            }
        }
        return compiled;
    }

    private static List<String> newPipelines(TestContext ctx, String key) {
        Set<RenderPipeline> before = (Set<RenderPipeline>) ctx.get(key);
        // Set difference against the stored snapshot, reported as sorted location strings so logs
        // read in a fixed order.
        return compiledPipelines().stream()
                .filter(pipeline -> !before.contains(pipeline))
                .map(pipeline -> pipeline.getLocation().toString()).sorted().toList();
    }

    /// Textures loaded since [#play] recorded the texture manager's contents.
    private static Set<Identifier> newTextures(TestContext ctx) {
        // A sorted copy: removeAll below must not touch the live map, and the sorted order keeps
        // reports stable.
        TreeSet<Identifier> added = new TreeSet<>(textures(ctx).keySet());
        added.removeAll((Collection<?>) ctx.get("texturesBeforePlay"));
        return added;
    }

    /// Checks that the named fixture textures are held by the texture manager.
    private static void checkTexturesLoaded(TestContext ctx, List<String> names) {
        Map<Identifier, AbstractTexture> loaded = textures(ctx);
        // Each name maps to this run's texture location; those absent from the texture manager are
        // collected and reported.
        List<Identifier> missing = names.stream()
                .map(FxPreloadScenario::texture)
                .filter(location -> !loaded.containsKey(location)).toList();
        ctx.check("its textures were loaded", missing.isEmpty(), "all " + names.size(), "missing " + missing);
    }

    private static void checkNothingLoaded(TestContext ctx, String name) {
        // Both pipelines and textures are compared against the snapshots play took, and either
        // addition fails its check.
        List<String> compiled = newPipelines(ctx, "compiledBeforePlay");
        ctx.check("no program was compiled while " + name + " played", compiled.isEmpty(), "none", compiled);

        Set<Identifier> added = newTextures(ctx);
        ctx.check("no texture was loaded while " + name + " played", added.isEmpty(), "none", added);
    }

    /// Checks that the effect is running and every one of its emitters holds particles.
    private static void checkDrew(TestContext ctx, String name) {
        BlockEffectExecutor executor = (BlockEffectExecutor) ctx.get("executor");
        // A missing executor or runtime fails the requirement here instead of throwing below.
        FXRuntime runtime = executor == null ? null : executor.getRuntime();
        ctx.require("the " + name + " effect is running", runtime != null);

        // Only objects that are particle emitters are checked, and any holding zero particles is
        // reported by name.
        List<String> idle = runtime.objects.values().stream()
                .filter(object -> object instanceof IParticleEmitter emitter && emitter.getParticleAmount() == 0)
                .map(IFXObject::getName)
                .toList();
        ctx.check("every emitter of " + name + " has particles to draw", idle.isEmpty(), "none idle", idle);
    }

    private static int childParticles(TestContext ctx) {
        // Effect emitters live in the particle engine as particles, so every group is walked to
        // find the child's emitters.
        ParticleEngineAccessor engine = (ParticleEngineAccessor) ctx.mc().particleEngine;
        int total = 0;
        for (ParticleGroup<?> queue : engine.getParticles().values()) {
            for (Particle particle : queue.getAll()) {
                if (particle instanceof IParticleEmitter emitter
                        && particle instanceof IFXObject object
                        && object.getName().startsWith("child_")) {
                    total += emitter.getParticleAmount();
                }
            }
        }
        return total;
    }

    // -- fixtures ------------------------------------------------------------------------------

    private static void deleteTree(File root) {
        if (!root.exists()) return;
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            // Reverse order visits files before the directories holding them, so each directory is
            // empty by the time it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {}
    }
}
