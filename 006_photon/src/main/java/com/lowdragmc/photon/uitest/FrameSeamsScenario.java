package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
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
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.render.FXCompositeMode;
import com.lowdragmc.photon.client.render.PhotonCameraUtils;
import com.lowdragmc.photon.client.render.PhotonOit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Does the effect land where it belongs for every composite stage? Seen from the camera, the scene is:
 *
 * <pre>
 *   camera · red glass and a stone pillar · the effect · a stone wall
 * </pre>
 *
 * <p>One effect goes through every composite stage, with order-independent transparency off and on (and, if a
 * shader pack is available, with it too) and on the opaque layer. Each frame is captured and sampled: the effect
 * must be there, the pillar in front of it must hide it, and the glass in front of it must do what that stage is
 * meant to do: vanilla lets the glass win (red over stone), late draws the effect over it, and order-independent
 * transparency or the opaque layer put the effect behind the glass, which tints it.
 *
 * <p>Colour alone cannot say which pass drew the effect, so it also asks the renderer, which counts the draws that
 * go through order-independent transparency.
 */
@LDLRegisterClient(name = "photon_frame_seams", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class FrameSeamsScenario implements UIScenario {

    private static final AtomicReference<BlockPos> ORIGIN = new AtomicReference<>();

    private static final String PACK = "BSL_v10.1.3.zip";

    private record Round(String tag, boolean oit, boolean pack, RendererSetting.Layer layer, FXCompositeMode mode, boolean photonOit) {
        Round(String tag, boolean oit, boolean pack, RendererSetting.Layer layer, FXCompositeMode mode) {
            this(tag, oit, pack, layer, mode, true);
        }

        /** Whether the effect should have gone through order-independent transparency this round. */
        boolean orderIndependent() {
            return oit && photonOit && layer == RendererSetting.Layer.Translucent;
        }
    }

    /** Every composite stage, per environment, and every stage on the opaque layer. */
    private static final List<Round> ROUNDS = List.of(
            // Classic pass: vanilla keeps the glass over the effect, late draws it over the glass, and the opaque
            // layer puts it behind the glass, which tints it.
            new Round("classic_vanilla", false, false, RendererSetting.Layer.Translucent, FXCompositeMode.VANILLA),
            new Round("classic_late", false, false, RendererSetting.Layer.Translucent, FXCompositeMode.LATE),
            new Round("classic_opaque", false, false, RendererSetting.Layer.Opaque, FXCompositeMode.VANILLA),
            // Order-independent transparency: the effect goes in behind the glass and shows through it, tinted.
            new Round("oit_vanilla", true, false, RendererSetting.Layer.Translucent, FXCompositeMode.VANILLA),
            new Round("oit_late", true, false, RendererSetting.Layer.Translucent, FXCompositeMode.LATE),
            new Round("oit_opaque", true, false, RendererSetting.Layer.Opaque, FXCompositeMode.VANILLA),
            // Photon's OIT switched off while the level uses it: nothing may go through the OIT passes, and the
            // stages behave as in the classic pass.
            new Round("oit_vanilla_seams", true, false, RendererSetting.Layer.Translucent, FXCompositeMode.VANILLA, false),
            new Round("oit_late_seams", true, false, RendererSetting.Layer.Translucent, FXCompositeMode.LATE, false),
            // With a shader pack loaded: only whether the effect shows and whether the pillar hides it is read.
            new Round("pack_vanilla", false, true, RendererSetting.Layer.Translucent, FXCompositeMode.VANILLA),
            new Round("pack_late", false, true, RendererSetting.Layer.Translucent, FXCompositeMode.LATE),
            new Round("pack_opaque", false, true, RendererSetting.Layer.Opaque, FXCompositeMode.VANILLA)
    );

    /** How many draws went through order-independent transparency, as seen by the renderer, per round. */
    private static final Map<String, Integer> OIT_DRAWS = new ConcurrentHashMap<>();

    @Override
    public void define(ScenarioBuilder s) {
        s.step("hide the gui, no section fade-in", ctx -> {
            HiddenGui.hide(ctx.mc());
            // Sections stay opaque from the first frame they are compiled, so a capture never reads a section
            // that is still fading in against an old frame.
            LightTestConfig.set(ctx.mc().options.chunkSectionFadeInTime(), 0d);
        });

        s.step("shaders off", ctx -> {
            // Start from the plain pipeline; the shader pack is only loaded for the last rounds.
            if (IrisCompat.isModInstalled()) {
                LightTestConfig.selectShaderPack(null);
            }
        }).frames(5);

        s.server("build the scene", sc -> {
            var origin = LightSite.claim(sc.player());
            ORIGIN.set(origin);
            build(sc.level(), origin);
            TestClock.set(sc.level(), 6000);
            sc.player().getAbilities().flying = true;
            sc.player().onUpdateAbilities();
            // At the near end of the corridor, looking down it.
            sc.player().teleportTo(sc.level(), origin.getX() + 0.5, origin.getY() + 1, origin.getZ() + 0.5,
                    Set.of(), 0f, 0f, true);
        }).serverTicks(10);

        // Every round runs with the level's improved transparency off, then on.
        for (Boolean oit : new Boolean[]{false, true}) {
            s.step("improved transparency " + (oit ? "on" : "off"),
                    ctx -> LightTestConfig.set(ctx.mc().options.improvedTransparency(), oit))
                    .ticks(5)
                    .waitUntil("sections compiled", ctx -> ctx.mc().levelRenderer.hasRenderedAllSections())
                    .frames(10)
                    .step("the level is drawn " + (oit ? "with" : "without") + " order-independent transparency", ctx -> {
                        ctx.require("improved transparency is " + (oit ? "on" : "off"),
                                ctx.mc().gameRenderer.useImprovedTransparency() == oit);
                    });

            for (Round round : ROUNDS) {
                if (round.oit() != oit || round.pack()) continue;

                s.step("effect: " + round.tag(), ctx -> {
                    LightTestConfig.set(PhotonConfig.INSTANCE.orderIndependentTransparency, round.photonOit());
                    start(ctx, round);
                }).frames(12)
                        .screenshot(round.tag())
                        .step("stop " + round.tag(), ctx -> {
                            OIT_DRAWS.put(round.tag(), PhotonOit.drawsLastFrame());
                            stop(ctx);
                        });
            }
        }

        // A shader pack needs more frames than the rest, so everything that looks at the world through it is
        // grouped behind one load.
        if (LightTestConfig.hasShaderPack(PACK)) {
            int[] waited = {0};
            s.step("improved transparency off", ctx -> LightTestConfig.set(ctx.mc().options.improvedTransparency(), false))
                    .step("load " + PACK, ctx -> LightTestConfig.selectShaderPack(PACK))
                    .step("wait for the pack", ctx -> {
                        // Poll until the pack is in use, giving up after 600 polls.
                        if (!IrisCompat.isUsingShaderPack() && ++waited[0] < 600) ctx.repeat("pack");
                    }).frames(120);

            for (Round round : ROUNDS) {
                if (!round.pack()) continue;

                s.step("effect: " + round.tag(), ctx -> start(ctx, round))
                        .frames(30)
                        .screenshot(round.tag())
                        .step("stop " + round.tag(), FrameSeamsScenario::stop);
            }
        } else {
            s.step("no " + PACK, ctx -> LightTestConfig.missingShaderPack(ctx, PACK));
        }

        s.step("every stage lands where it belongs", FrameSeamsScenario::check);

        s.teardown("stop the effect", ctx -> {
            OIT_DRAWS.clear();
            stop(ctx);
            LightTestConfig.restore();
        });
        s.teardownServer("put the world back", sc -> LightSite.release(sc.player()));
    }

    // ---- The scene -----------------------------------------------------------------------------------------

    /// Relative to the origin, cleared to air over a stone floor:
    /// - z = 4: red stained glass, x = 1..8, y = 1..6
    /// - z = 6: a stone pillar at x = -3, y = 1..5
    /// - z = 14: a stone wall across the whole corridor
    ///
    /// The effect sits at z = 9, between the glass and pillar in front of it and the wall behind it.
    static void build(ServerLevel level, BlockPos origin) {
        // Clear the corridor and lay a stone floor.
        for (int x = -10; x <= 10; x++) {
            for (int z = -2; z <= 16; z++) {
                for (int y = 1; y <= 10; y++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                level.setBlock(origin.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // A stone wall behind the effect.
        for (int x = -10; x <= 10; x++) {
            for (int y = 1; y <= 10; y++) {
                level.setBlock(origin.offset(x, y, 14), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // Red glass in front of the effect.
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 6; y++) {
                level.setBlock(origin.offset(x, y, 4), Blocks.STAINED_GLASS.red().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // A stone pillar in front of the effect, beside the glass.
        for (int y = 1; y <= 5; y++) {
            level.setBlock(origin.offset(-3, y, 6), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ---- The effect ----------------------------------------------------------------------------------------

    private static void start(TestContext ctx, Round round) {
        stop(ctx); // only one effect matters at a time

        var emitter = new ParticleEmitter();
        var config = emitter.config;
        config.setLooping(true);
        config.setDuration(400);
        config.setStartLifetime(NumberFunction.constant(400));
        config.setStartSpeed(NumberFunction.constant(0));
        // Large enough to lie behind every point that is sampled.
        config.setStartSize(new NumberFunction3(12, 12, 12));
        config.setStartColor(NumberFunction.color(0xFF00FF00));
        config.setMaxParticles(1);
        config.shape.setScale(new NumberFunction3(0, 0, 0));
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(1));
        burst.cycles = 1;
        config.emission.getBursts().add(burst);

        var material = new MaterialSetting(new TextureMaterial(Photon.id("textures/particle/white.png")));
        if (round.layer() == RendererSetting.Layer.Opaque) {
            // On the opaque layer the material draws without blending and writes depth.
            material.getBlendMode().setEnableBlend(false);
            material.setDepthMask(true);
        }
        config.renderer.getMaterials().clear();
        config.renderer.getMaterials().add(material);
        config.renderer.setLayer(round.layer());
        config.renderer.setCompositeMode(round.mode());

        var fx = new FX();
        fx.getFxData().objects().add(emitter);
        // Nine blocks down the corridor, lifted into the open air behind the glass and the pillar.
        var player = ctx.requirePlayer();
        var executor = new BlockEffectExecutor(fx, player.level(), ORIGIN.get().offset(0, 0, 9));
        executor.setOffset(0.5, 2.6, 0.5);
        executor.setAllowMulti(false);
        executor.start();
        ctx.put("effect", executor);
    }

    private static void stop(TestContext ctx) {
        var executor = (BlockEffectExecutor) ctx.get("effect");
        if (executor != null && executor.getRuntime() != null) {
            executor.getRuntime().destroy(true);
        }
        ctx.state().remove("effect");
    }

    // ---- Where it lands ------------------------------------------------------------------------------------

    private static void check(TestContext ctx) {
        var origin = ORIGIN.get();
        // Points in front of the effect: in the open, behind the glass, and on the pillar.
        var open = Vec3.atLowerCornerOf(origin).add(-1, 2.6, 9.5);
        var glass = Vec3.atLowerCornerOf(origin).add(3.5, 2.6, 9.5);
        var pillar = Vec3.atLowerCornerOf(origin).add(-2.5, 2.0, 6);

        for (Round round : ROUNDS) {
            // Without the pack its rounds never ran, so there is nothing to read for them.
            if (round.pack() && !LightTestConfig.hasShaderPack(PACK)) continue;

            var image = ScreenshotCompare.load(ctx, round.tag());
            if (image == null) { // a capture that failed says more than every check that follows it
                ctx.check(round.tag() + " was captured", false, "an image", "missing");
                continue;
            }

            var nearby = sample(ctx, image, open);
            var behindGlass = sample(ctx, image, glass);
            var behindPillar = sample(ctx, image, pillar);

            if (round.pack()) {
                ctx.check(round.tag() + ": the effect is drawn", greenish(nearby), "green", hex(nearby));
                ctx.check(round.tag() + ": the pillar in front of it hides it", !greenish(behindPillar), "stone", hex(behindPillar));
                continue; // and over real shaders this is as far as reading the pixels goes
            }

            ctx.check(round.tag() + ": the effect is drawn", green(nearby), "green", hex(nearby));
            ctx.check(round.tag() + ": the pillar in front of it hides it", !greenish(behindPillar), "stone", hex(behindPillar));

            if (round.oit() && round.layer() == RendererSetting.Layer.Translucent) {
                // Colour alone cannot tell which pass drew it, so ask the renderer how many draws went through
                // order-independent transparency.
                int draws = OIT_DRAWS.getOrDefault(round.tag(), -1);
                ctx.check(round.tag() + (round.photonOit()
                                ? ": it went through the OIT passes"
                                : ": it stayed out of the OIT passes"),
                        round.photonOit() ? draws > 0 : draws == 0,
                        round.photonOit() ? "> 0" : "0", draws);
            }

            if (round.layer() == RendererSetting.Layer.Opaque || round.orderIndependent()) {
                // Opaque, or drawn through order-independent transparency: the effect lands behind the glass,
                // which tints it.
                ctx.check(round.tag() + ": the glass in front of it tints it",
                        tinted(behindGlass, nearby), "redder and darker than " + hex(nearby), hex(behindGlass));
            } else if (round.mode() == FXCompositeMode.LATE) {
                // Late: drawn over the glass.
                ctx.check(round.tag() + ": it draws over the glass in front of it", green(behindGlass), "green", hex(behindGlass));
            } else {
                // Vanilla: the glass is drawn over it.
                ctx.check(round.tag() + ": the glass in front of it hides it", !greenish(behindGlass), "red glass over stone", hex(behindGlass));
            }
        }
    }

    /**
     * The average colour of the 5x5 pixels around where a world position lands on screen, projected the way the
     * game does. Averaged, so one pixel of a texture cannot decide the verdict.
     */
    static int sample(TestContext ctx, ScreenshotCompare image, Vec3 world) {
        var camera = ctx.mc().gameRenderer.mainCamera();
        var relative = world.subtract(camera.position()).toVector3f();
        var clip = new Vector4f(relative, 1f)
                .mul(camera.getViewRotationMatrix(new Matrix4f()))
                .mul(PhotonCameraUtils.levelProjection());

        int x = (int) ((clip.x / clip.w * 0.5f + 0.5f) * image.width());
        int y = (int) ((0.5f - clip.y / clip.w * 0.5f) * image.height());

        int r = 0, g = 0, b = 0, n = 0;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int px = Math.clamp(x + dx, 0, image.width() - 1);
                int py = Math.clamp(y + dy, 0, image.height() - 1);
                int c = image.rgb(px, py);
                r += c >> 16 & 0xff;
                g += c >> 8 & 0xff;
                b += c & 0xff;
                n++;
            }
        }
        return (r / n << 16) | (g / n << 8) | (b / n);
    }

    /** The effect's own fill, unmixed. */
    static boolean green(int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        return g > 150 && r < 90 && b < 90;
    }

    /** Fill plus whatever translucent surface it is behind: green has to dominate, whatever it is mixed with. */
    static boolean greenish(int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        return g > r + 30 && g > b + 20;
    }

    /** Darker and redder than the same effect without glass in front of it. */
    static boolean tinted(int rgb, int open) {
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int openR = open >> 16 & 0xff;
        int openG = open >> 8 & 0xff;
        return r > openR + 20 && g < openG - 40 && g > r;
    }

    static String hex(int rgb) {
        return String.format("#%06x", rgb & 0xFFFFFF);
    }
}
