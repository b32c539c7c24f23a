package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.CustomShaderMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.ShaderGraphMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaTexture;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaTextures;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.export.KilaGraphExport;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.render.FXCompositeMode;
import com.lowdragmc.photon.client.render.PhotonOit;
import com.lowdragmc.photon.client.shadergraph.runtime.ShaderGraphRuntime;
import com.lowdragmc.photon.gui.editor.resource.ShaderGraphResource;
import com.mojang.renderpearl.api.pipeline.BlendFactor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.phys.Vec3;

/**
 * Draws one particle effect per round behind the glass of the frame-seams scene,
 * with improved transparency and Photon's OIT on, and checks from the screenshots
 * and from what {@link PhotonOit} recorded for the last frame which rounds went
 * through the OIT passes, whether the glass tints them and whether the bloom glows.
 */
@LDLRegisterClient(name = "photon_oit", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class OitScenario implements UIScenario {

    /** The origin of the scene, handed from the server step to the client steps. */
    private static final AtomicReference<BlockPos> ORIGIN = new AtomicReference<>();

    /** What PhotonOit recorded for each round, read just before its stop. */
    private static final Map<String, Integer> DRAWS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> COMPOSITED = new ConcurrentHashMap<>();

    /** The shader graph file the graph rounds draw with. */
    private static final File GRAPH = new File(
            LDLib2.getAssetsDir(), "ldlib2/resources/global/uitest_photon_oit" + ShaderGraphResource.INSTANCE.getFileExtension());

    /** The blend mode a round sets on its material. */
    private enum Blend {
        /** the material's own blend mode, left unchanged */
        DEFAULT,
        /** src*alpha + dst */
        ADDITIVE,
        /** src + dst*(1-alpha) */
        PREMULTIPLIED,
    }

    /**
     * One drawing.
     *
     * @param instanced the renderer draws with GPU instancing
     * @param blend     the blend mode set on the material
     * @param optOut    the renderer opts its drawing out of Photon's OIT
     * @param joins     the drawing is expected to go through the OIT passes
     * @param tinted    the glass in front of it is expected to tint it
     * @param bloom     the bloom is on during the round
     */
    private record Round(String tag, Supplier<IMaterial> material, boolean instanced, Blend blend, boolean optOut, boolean joins, boolean tinted, boolean bloom) {
        static Round of(String tag, Supplier<IMaterial> material, boolean joins, boolean tinted, boolean bloom) {
            return new Round(tag, material, false, Blend.DEFAULT, false, joins, tinted, bloom);
        }
    }

    private static final List<Round> ROUNDS = List.of(
            Round.of("texture", OitScenario::texture, true, true, true),
            Round.of("texture_no_bloom", OitScenario::texture, true, true, false),
            new Round("additive", OitScenario::texture, false, Blend.ADDITIVE, false, true, false, true),
            Round.of("hdr", OitScenario::hdr, true, false, true),
            Round.of("hdr_no_bloom", OitScenario::hdr, true, false, false),
            Round.of("soft", OitScenario::soft, true, true, true),
            Round.of("lit", OitScenario::lit, true, true, true),
            new Round("instanced", OitScenario::texture, true, Blend.DEFAULT, false, true, true, true),
            Round.of("kila", OitScenario::kilaGreen, true, true, true),
            Round.of("graph", OitScenario::graph, true, true, true),
            new Round("graph_premultiplied", OitScenario::graph, false, Blend.PREMULTIPLIED, false, true, true, true),
            Round.of("custom_shader", () -> new CustomShaderMaterial(Photon.id("circle")), true, false, true),
            Round.of("screen_distortion", OitScenario::distortion, false, false, true),
            new Round("renderer_oit_off", OitScenario::texture, false, Blend.DEFAULT, true, false, false, true));

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("photon", "render").requiresWorld(true).scenarioTimeoutMs(300000);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.step("hide the gui, no section fade-in", ctx -> {
            HiddenGui.hide(ctx.mc());
            LightTestConfig.set(ctx.mc().options.chunkSectionFadeInTime(), 0.0);
        })
        .step("shaders off", ctx -> {
            if (IrisCompat.isModInstalled()) LightTestConfig.selectShaderPack(null);
        })
        .frames(5)
        .server("build the scene", sc -> {
            var origin = LightSite.claim(sc.player());
            ORIGIN.set(origin);
            FrameSeamsScenario.build(sc.level(), origin);
            // the same time of day for every image of the scene
            TestClock.set(sc.level(), 6000L);
            var player = sc.player();
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            player.teleportTo(sc.level(), origin.getX() + 0.5, origin.getY() + 1, origin.getZ() + 0.5, Set.of(), 0f, 0f, true);
        })
        .serverTicks(10)
        .step("improved transparency on, Photon's OIT on", ctx -> {
            LightTestConfig.set(PhotonConfig.INSTANCE.orderIndependentTransparency, true);
            LightTestConfig.set(ctx.mc().options.improvedTransparency(), true);
        }).ticks(5)
        // an image taken while the sections compile shows an unfinished world
        .waitUntil("sections compiled", ctx -> ctx.mc().levelRenderer.hasRenderedAllSections())
        .frames(10)
        .step("the level is drawn with order-independent transparency",
                ctx -> ctx.require("improved transparency is on", ctx.mc().gameRenderer.useImprovedTransparency()))
        .step("write the graph", OitScenario::writeGraph)
        .screenshot("empty");

        for (var round : ROUNDS) {
            s
                    .step("effect: " + round.tag(), ctx -> {
                        LightTestConfig.set(PhotonConfig.INSTANCE.enableBloom, round.bloom());
                        start(ctx, round);
                    })
                    .frames(20)
                    .screenshot(round.tag())
                    // record what the OIT did for the last frame before the effect goes
                    .step("stop " + round.tag(), ctx -> {
                        DRAWS.put(round.tag(), PhotonOit.drawsLastFrame());
                        COMPOSITED.put(round.tag(), PhotonOit.compositedLastFrame());
                        stop(ctx);
                    });
        }

        s.step("every effect resolves with the glass", OitScenario::check);

        s.teardown("stop the effect", ctx -> {
            stop(ctx);
            DRAWS.clear();
            COMPOSITED.clear();
            LightTestConfig.restore();
            GRAPH.delete();
            ShaderGraphRuntime.invalidate(new FilePath(GRAPH));
        });
        s.teardownServer("put the world back", sc -> LightSite.release(sc.player()));
    }

    private static TextureMaterial texture() {
        return new TextureMaterial(Photon.id("textures/particle/white.png"));
    }

    private static TextureMaterial hdr() {
        var material = texture();
        material.setHdr(new HDRColor(0f, 3f, 0f, 1f, 1f));
        return material;
    }

    private static TextureMaterial soft() {
        var material = texture();
        material.getSoftParticles().setEnable(true);
        material.getSoftParticles().distance = 1f;
        return material;
    }

    private static TextureMaterial lit() {
        var material = texture();
        material.getLitParticles().setEnable(true);
        material.getLitParticles().intensity = 1f;
        return material;
    }

    private static KilaMaterial kilaGreen() {
        var material = new KilaMaterial();
        material.main.texture.texture = KilaTextures.WHITE;
        material.color = new HDRColor(0f, 1f, 0f, 1f, 1f);
        return material;
    }

    /** A shader graph material reading the graph exported from {@link #kilaGreen()}. */
    private static IMaterial graph() {
        return new ShaderGraphMaterial(new FilePath(GRAPH));
    }

    /** The green Kila material with screen distortion on. */
    private static KilaMaterial distortion() {
        var material = kilaGreen();
        material.screenDistortion.setEnable(true);
        material.screenDistortion.texture.noise(KilaTexture.Noise.GRADIENT, 3f);
        material.screenDistortion.strength.value = 0.2f;
        return material;
    }

    private static void writeGraph(TestContext ctx) {
        try {
            Files.createDirectories(GRAPH.getParentFile().toPath());
            var tag = new CompoundTag();
            tag.put("data", ShaderGraphResource.INSTANCE.serializeGraph(KilaGraphExport.export(kilaGreen()).graph()));
            tag.putString("type", ShaderGraphResource.INSTANCE.getName());
            NbtIo.write(tag, GRAPH.toPath());
            // drop any compiled copy of an older file at the same path
            ShaderGraphRuntime.invalidate(new FilePath(GRAPH));
        } catch (IOException e) {
            ctx.require("the graph was written: " + e, false);
        }
    }

    private static void start(TestContext ctx, Round round) {
        // only one effect at a time
        stop(ctx);

        var emitter = new ParticleEmitter();
        var config = emitter.config;
        config.setLooping(true);
        config.setDuration(400);
        config.setStartLifetime(NumberFunction.constant(400));
        config.setStartSpeed(NumberFunction.constant(0));
        config.setStartSize(new NumberFunction3(12, 12, 12));
        config.setStartColor(NumberFunction.color(0xFF00FF00));
        // a single particle, emitted by one burst at the start
        config.setMaxParticles(1);
        config.shape.setScale(new NumberFunction3(0, 0, 0));
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(1));
        burst.cycles = 1;
        config.emission.getBursts().add(burst);

        var setting = new MaterialSetting(round.material().get());
        switch (round.blend()) {
            case ADDITIVE -> {
                setting.getBlendMode().setSrcColorFactor(BlendFactor.SRC_ALPHA);
                setting.getBlendMode().setDstColorFactor(BlendFactor.ONE);
            }
            case PREMULTIPLIED -> {
                setting.getBlendMode().setSrcColorFactor(BlendFactor.ONE);
                setting.getBlendMode().setDstColorFactor(BlendFactor.ONE_MINUS_SRC_ALPHA);
            }
            default -> {}
        }

        config.renderer.getMaterials().clear();
        config.renderer.getMaterials().add(setting);

        config.renderer.setLayer(RendererSetting.Layer.Translucent);
        config.renderer.setCompositeMode(FXCompositeMode.LATE);
        config.renderer.setUseGPUInstance(round.instanced());

        if (round.optOut()) {
            config.renderer.setOrderIndependentTransparency(RendererSetting.OitMode.OFF);
        }

        var fx = new FX();
        fx.getFxData().objects().add(emitter);

        var player = ctx.requirePlayer();
        var position = ORIGIN.get().offset(0, 0, 9);
        var executor = new BlockEffectExecutor(fx, player.level(), position);
        executor.setOffset(0.5, 2.6, 0.5);
        executor.setAllowMulti(false);
        executor.start();
        ctx.put("effect", executor);
    }

    private static void stop(TestContext ctx) {
        BlockEffectExecutor executor = ctx.get("effect");
        if (executor != null && executor.getRuntime() != null) {
            // destroy at once rather than let the effect finish
            executor.getRuntime().destroy(true);
        }
        // remove the entry so the next round starts with an empty slot
        ctx.state().remove("effect");
    }

    private static void check(TestContext ctx) {
        var origin = ORIGIN.get();
        // a point where the effect is seen without glass in front of it
        var open = Vec3.atLowerCornerOf(origin).add(-1.0, 2.6, 9.5);
        // a point where the effect is seen through the glass
        var throughGlass = Vec3.atLowerCornerOf(origin).add(3.5, 2.6, 9.5);

        var empty = ScreenshotCompare.load(ctx, "empty");
        ctx.require("the empty scene was captured", empty != null);
        int emptyOpen = FrameSeamsScenario.sample(ctx, empty, open);

        for (var round : ROUNDS) {
            var tag = round.tag();
            var image = ScreenshotCompare.load(ctx, tag);
            if (image == null) {
                // check, not require: a missing image does not stop checking the others
                ctx.check(tag + " was captured", false, "an image", "missing");
                continue;
            }
            Integer draws = DRAWS.getOrDefault(tag, -1);

            if (round.joins()) {
                ctx.check(tag + ": it went through the OIT passes", draws > 0, "> 0", draws);

                int openRgb = FrameSeamsScenario.sample(ctx, image, open);
                int glassRgb = FrameSeamsScenario.sample(ctx, image, throughGlass);
                ctx.check(tag + ": the effect is drawn", FrameSeamsScenario.greenish(openRgb), "green", FrameSeamsScenario.hex(openRgb) + " (empty " + FrameSeamsScenario.hex(emptyOpen) + ")");
                if (round.tinted()) {
                    ctx.check(tag + ": the glass in front of it tints it", FrameSeamsScenario.tinted(glassRgb, openRgb), "redder and darker than " + FrameSeamsScenario.hex(openRgb), FrameSeamsScenario.hex(glassRgb));
                }

                // with the bloom on Photon resolves the sum itself, otherwise vanilla does
                Boolean composited = COMPOSITED.getOrDefault(tag, false);
                ctx.check(tag + (round.bloom() ? ": Photon resolved the sum, for its bloom" : ": vanilla resolved the sum"),
                        composited == round.bloom(), round.bloom(), composited);
                continue;
            }

            ctx.check(tag + ": it stayed out of the OIT passes", draws == 0, "0", draws);

            if (round.optOut()) {
                int glassRgb = FrameSeamsScenario.sample(ctx, image, throughGlass);
                ctx.check(tag + ": LATE draws it over the glass", FrameSeamsScenario.green(glassRgb), "green", FrameSeamsScenario.hex(glassRgb));
            }
        }

        var bloomed = ScreenshotCompare.load(ctx, "hdr");
        var plain = ScreenshotCompare.load(ctx, "hdr_no_bloom");
        if (bloomed != null && plain != null) {
            double halo = halo(bloomed, plain);
            ctx.check("hdr: its bloom spreads past the quad's edge", halo > 0.002, "> 0.2% of the frame", String.format("%.3f%%", halo * 100.0));
        }

        var ldr = ScreenshotCompare.load(ctx, "texture");
        var ldrPlain = ScreenshotCompare.load(ctx, "texture_no_bloom");
        if (ldr != null && ldrPlain != null) {
            double halo = halo(ldr, ldrPlain);
            ctx.check("texture: an effect below the bloom threshold does not glow", halo < 0.0005, "< 0.05% of the frame", String.format("%.3f%%", halo * 100.0));
        }
    }

    /**
     * The share of the frame, outside the green effect itself, where the bloomed
     * image is clearly greener than the same frame rendered without bloom.
     */
    private static double halo(ScreenshotCompare bloomed, ScreenshotCompare plain) {
        int width = Math.min(bloomed.width(), plain.width());
        int height = Math.min(bloomed.height(), plain.height());
        long glowing = 0;
        for (int y = 0; y < height; y += 1) {
            for (int x = 0; x < width; x += 1) {
                int without = plain.rgb(x, y);
                if (FrameSeamsScenario.greenish(without)) continue;
                int with = bloomed.rgb(x, y);
                // green channel higher by more than a small margin
                if (((with >> 8) & 0xFF) > ((without >> 8) & 0xFF) + 12) {
                    glowing += 1;
                }
            }
        }
        return (double) glowing / Math.max(1L, (long) width * height);
    }
}
