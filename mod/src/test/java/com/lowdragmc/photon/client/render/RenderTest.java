/*
 * Boots a console client once, plays particle effects through /photon fx commands or builds
 * materials directly, and checks what came of them: the draws the last frame recorded (pass,
 * pipeline, vertex and index counts, positions, samplers), the stage a renderer settles on, or the
 * pipeline key a material yields. Effects are written either into a resource pack that is then
 * reloaded or through EffectFilesTest.write, and each test that plays one removes it again
 * afterwards. playOne and drawn work as a pair: every play lands at 0 70 5 and drawn reads the
 * newest Photon LAST draw. Two tests change shared global state (the camera rotation, the
 * PremultipliedBlendPlan accumulating flag) and reset it in a finally block.
 */
package com.lowdragmc.photon.client.render;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.EffectFilesTest;
import com.lowdragmc.photon.client.gameobject.ParticlesTest;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.model.AnimatedGltfModelSource;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.MeshData;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting.Mode;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.FrameDraws;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.UIResourceMaterial;
import com.lowdragmc.lowdraglib2.editor.resource.IResourcePath;
import com.lowdragmc.lowdraglib2.LDLib2;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** Effects drawn through the stand-in renderer, which records what each frame was asked to draw. */
public class RenderTest {
    /**
     * Shared by every test; set once by boot.
     */
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        // The message consumer passed to boot discards everything it is given.
        mc = ConsoleLauncher.boot(message -> {});
        // the frames are the world's alone: an editor left open by another test draws its scene into them
        mc.setScreen(null);
    }

    /** The draws of the last frame made in passes of Photon's stages. */
    static List<FrameDraws.Draw> photonDraws() {
        // Only passes whose name starts with "Photon" are kept, so other passes in the frame are
        // ignored. When Photon draws nothing the list is empty, and the removal check relies on
        // that.
        return FrameDraws.lastFrame().stream().filter(draw -> draw.pass().startsWith("Photon")).toList();
    }

    @Test
    void aPlayedTexturedEmitterDrawsAQuadPerLiveParticleInItsStageUntilRemoved() throws Exception {
        // falling(3, …) is asserted below as three quads: 12 vertices and 18 indices.
        var fx = ParticlesTest.falling(3, emitter -> {
            emitter.config.physics.setEnable(false);
            var material = new MaterialSetting(new TextureMaterial(Photon.id("textures/particle/spark.png")));
            // Additive blend together with the LATE composite mode is what sends the quads to the
            // DEFERRED stage; lateRenderersLeaveTheirLayerOnlyWhereTheBlendCanBeComposited shows
            // that only OPAQUE and MULTIPLY stay behind.
            material.setBlend(BlendMode.Preset.ADDITIVE.create());
            // set(0, …) replaces the first material slot, so the renderer must already hold at
            // least one material.
            emitter.config.renderer.getMaterials().set(0, material);
            emitter.config.renderer.setCompositeMode(FXCompositeMode.LATE);
        });
        // an effect and its texture in a resource pack (the README's session plays it too)
        var pack = new File(mc.gameDirectory, "resourcepacks/sparks/assets/photon");
        var root = fx.serializeNBT(Platform.getFrozenRegistry());
        // The pack's file carries the serialized effect plus a version 1 tag.
        root.putInt("version", 1);
        new File(pack, "fx").mkdirs();
        // Effect files are written compressed; the library materials further down are written
        // uncompressed.
        NbtIo.writeCompressed(root, new File(pack, "fx/sparks.fx").toPath());
        new File(pack, "textures/particle").mkdirs();
        // A blank 2×2 image is enough for the texture path to resolve; its pixels play no part in
        // the checks.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", new File(pack, "textures/particle/spark.png"));
        // join() waits for the reload, so the pack's effect and texture are loaded before the
        // command runs.
        mc.reloadResourcePacks().join();
        ConsoleLauncher.handle(mc, "/photon fx photon:sparks block 70 70 10");
        ConsoleLauncher.handle(mc, "tick 1");
        var draws = photonDraws();
        // Exactly two Photon draws are expected: the particle quads and the composite of the
        // layer. The list is printed if the count differs.
        assertEquals(2, draws.size(), draws.toString());
        assertEquals("Photon DEFERRED", draws.get(0).pass(), "additive and late: into the effects layer");
        // 12 = 3 particles × 4 corners, and 18 = 3 × 6, which is two triangles per quad.
        assertEquals(12, draws.get(0).vertices());
        assertEquals(18, draws.get(0).indices());
        assertEquals("Photon FX layer composite", draws.get(1).pass());
        // With true the effect is removed without waiting for a release; CommandsTest shows false
        // waiting for one.
        ConsoleLauncher.handle(mc, "/photon fx remove block 70 70 10 true");
        ConsoleLauncher.handle(mc, "tick 1");
        // After removal even the composite pass is gone, so the composite is drawn only while the
        // layer holds something.
        assertEquals(List.of(), photonDraws());
    }

    /** Plays one particle through the console at 0 70 5, with no physics, set up as given, and ticks once. */
    static void playOne(String name, Consumer<ParticleEmitter> setup) throws Exception {
        var fx = ParticlesTest.falling(1, emitter -> {
            emitter.config.physics.setEnable(false);
            setup.accept(emitter);
        });
        // Each name gets its own id under photon:test/, so each play reads the file written for
        // it.
        EffectFilesTest.write(Photon.id("test/" + name), fx.serializeNBT(Platform.getFrozenRegistry()));
        // Every play uses the same block, so callers remove the effect before the next play.
        ConsoleLauncher.handle(mc, "/photon fx photon:test/" + name + " block 0 70 5");
        ConsoleLauncher.handle(mc, "tick 1");
    }

    /** The vertex positions (camera-relative) of the last frame's last draw in the translucent stage: the newest effect's. */
    static float[] drawn() {
        // Positions are flat x, y, z triples. getLast throws if the frame has no Photon LAST draw.
        return photonDraws().stream().filter(draw -> draw.pass().equals("Photon LAST")).toList().getLast().positions();
    }

    @Test
    void particlesFaceByTheirRenderModeAndAFrameBetweenTicksDrawsBetweenTheirPositions() throws Exception {
        // moving a block a tick, up and to the side
        var direction = new Vector3f((float) Math.sin(0.6), (float) Math.cos(0.6), 0);
        Consumer<ParticleEmitter> moving = emitter -> {
            emitter.config.setStartSpeed(NumberFunction.constant(20));
            emitter.transform().localRotation(new Quaternionf().rotationZ(-0.6f));
        };
        // looking down a little: a billboard's sides lean
        mc.gameRenderer.mainCamera().rotation().rotationX(0.4f);
        try {
            playOne("horizontal", emitter -> emitter.config.renderer.setRenderMode(Mode.Horizontal));
            float[] flat = drawn();
            // Vertex v's y sits at v*3+1; for a horizontal quad all four corners share the y of
            // vertex 0.
            for (int v = 1; v < 4; v++) assertEquals(flat[1], flat[v * 3 + 1], 1e-4, "all corners at the particle's height");
            ConsoleLauncher.handle(mc, "/photon fx remove block 0 70 5 true");
            playOne("upright", emitter -> emitter.config.renderer.setRenderMode(Mode.VerticalBillboard));
            float[] upright = drawn();
            // Indices 0, 2, 6 and 8 are the x and z of corners 0 and 2, and c+3 gives corners 1
            // and 3. Equal x and z on both pairs means those two edges are vertical.
            for (int c : new int[]{0, 2, 6, 8}) assertEquals(upright[c], upright[c + 3], 1e-4, "vertical sides");
            ConsoleLauncher.handle(mc, "/photon fx remove block 0 70 5 true");
            playOne("stretched", moving.andThen(emitter -> emitter.config.renderer.setRenderMode(Mode.StretchedBillboard)));
            float[] stretched = drawn();
            // The edge from corner 0 to corner 1, which lies along the stretch.
            var side = new Vector3f(stretched[3] - stretched[0], stretched[4] - stretched[1], stretched[5] - stretched[2]);
            // The expected length is the particle size 0.1 plus 1 block of travel, i.e. 1.1.
            assertEquals(0.1f + 1, side.length(), 1e-4, "its size and a tick's travel");
            // A dot product of 1 between two unit vectors means the edge is parallel to the
            // motion.
            assertEquals(1, side.normalize().dot(direction), 1e-4, "along the velocity");
            ConsoleLauncher.handle(mc, "/photon fx remove block 0 70 5 true");
            playOne("moving", moving);
            float[] last = drawn();
            // This renders a frame at partial tick 0.5 without ticking, so the particle is drawn
            // between its previous and its current position.
            ConsoleLauncher.handle(mc, "frame 0.5");
            float[] between = drawn();
            // Each of the 12 floats (4 corners × xyz) moves by half a tick's travel on its own
            // axis. For example, x gains sin(0.6)/2 ≈ 0.282 and y gains cos(0.6)/2 ≈ 0.413.
            for (int i = 0; i < 12; i++) assertEquals(last[i] + direction.get(i % 3) / 2, between[i], 1e-4, "half way to where it is");
            ConsoleLauncher.handle(mc, "/photon fx remove block 0 70 5 true");
        } finally {
            // Puts the shared camera back even when an assertion has failed.
            mc.gameRenderer.mainCamera().rotation().identity();
        }
    }

    @Test
    void aModelParticleIsDrawnInThePoseOfItsAgeInTheGltfAnimation() throws Exception {
        // The model is copied under the LDLib2 assets directory, at the path that
        // photon:models/test_fox.glb names below.
        var fox = new File(LDLib2.getAssetsDir(), "photon/models/test_fox.glb");
        fox.getParentFile().mkdirs();
        try (var in = Photon.class.getResourceAsStream("/com/lowdragmc/photon/uitest/fox.glb")) {
            Files.write(fox.toPath(), in.readAllBytes());
        }
        playOne("fox", emitter -> {
            emitter.config.renderer.setRenderMode(Mode.Model);
            emitter.config.renderer.setModel(new MeshData(new AnimatedGltfModelSource(Photon.id("models/test_fox.glb"))));
        });
        // Drawn at age 1, one tick after playing.
        float[] first = drawn();
        // the fox bobs over a second (20 ticks), its keyframes at 0, 0.5 and 1 s: age 1 is in the first, age 11 in the second
        ConsoleLauncher.handle(mc, "tick 10");
        float[] second = drawn();
        // Twelve vertices, as xyz triples.
        assertEquals(12, first.length / 3);
        // The highest point rises by 8 model units, scaled by the particle size 0.1: 8 × 0.1 =
        // 0.8.
        assertEquals(0.8f, apex(second) - apex(first), 1e-3f, "the keyframe at 0.5 s: 8 up, at the particle's size 0.1");
        ConsoleLauncher.handle(mc, "/photon fx remove block 0 70 5 true");
    }

    /**
     * Takes the largest y, reading every third float from index 1. For an empty array it returns
     * -Float.MAX_VALUE.
     */
    static float apex(float[] positions) {
        float top = -Float.MAX_VALUE;
        for (int i = 1; i < positions.length; i += 3) top = Math.max(top, positions[i]);
        return top;
    }

    @Test
    void lateRenderersLeaveTheirLayerOnlyWhereTheBlendCanBeComposited() {
        // Keeps the current global flag so the finally block can put it back.
        var restore = PremultipliedBlendPlan.accumulating();
        try {
            for (BlendMode.Preset preset : BlendMode.Preset.values()) {
                // OPAQUE and MULTIPLY stay in the Translucent layer's stage, and every other
                // preset goes to DEFERRED.
                var expected = preset == BlendMode.Preset.OPAQUE || preset == BlendMode.Preset.MULTIPLY ? RendererSetting.Layer.Translucent.stage : PhotonStage.DEFERRED;
                // Both values of the accumulating flag must give the same stage, so the stage does
                // not follow that global.
                for (boolean before : new boolean[]{false, true}) {
                    PremultipliedBlendPlan.setAccumulating(before);
                    // A fresh emitter on every pass, so no result from an earlier preset is
                    // reused.
                    var emitter = new ParticleEmitter();
                    emitter.config.renderer.setCompositeMode(FXCompositeMode.LATE);
                    var material = new MaterialSetting(new TextureMaterial());
                    material.setBlend(preset.create());
                    // After clear and add, the material under test is the renderer's only
                    // material.
                    emitter.config.renderer.getMaterials().clear();
                    emitter.config.renderer.getMaterials().add(material);
                    assertEquals(expected, emitter.config.defaultRenderRuntime.effectiveStage(), preset + " baked after accumulating " + before);
                }
            }
        } finally {
            PremultipliedBlendPlan.setAccumulating(restore);
        }
    }

    @Test
    void thePipelineKeyTakesTheSlotStateAndTheLayerAlphaWhileAccumulating() {
        // Culling off and depth writes on; the expected key below carries false and true in that
        // order after the blend.
        var material = new MaterialSetting(new TextureMaterial()).setCull(false).setDepthMask(true);
        material.setBlend(BlendMode.Preset.ADDITIVE.create());
        // The additive blend: colour is SRC_ALPHA, ONE and alpha is ONE, ONE.
        var additive = new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE, SourceFactor.ONE, DestFactor.ONE);
        // The key is compared by equals, field by field, against the one built from the material
        // and topology.
        assertEquals(new PhotonPipelines.ParticlePipelineKey(additive, false, true, true, PrimitiveTopology.QUADS, false, false, false),
                PhotonPipelines.ParticlePipelineKey.of(material, PrimitiveTopology.QUADS));
        // A global flag; the finally block sets it back to false.
        PremultipliedBlendPlan.setAccumulating(true);
        try {
            // While accumulating, additive's alpha source factor becomes ZERO, so the layer's
            // alpha is left as it was and only colour is added.
            assertEquals(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE, SourceFactor.ZERO, DestFactor.ONE),
                    PhotonPipelines.ParticlePipelineKey.of(material, PrimitiveTopology.QUADS).blend(), "additive light covers nothing in the layer");
            material.setBlend(BlendMode.Preset.TRANSLUCENT.create());
            // Translucent keeps ONE and ONE_MINUS_SRC_ALPHA for alpha, which is the same blend
            // used outside the layer.
            assertEquals(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA),
                    PhotonPipelines.ParticlePipelineKey.of(material, PrimitiveTopology.QUADS).blend());
            material.setBlend(BlendMode.Preset.OPAQUE.create());
            // OPAQUE has a null blend, and accumulating leaves it null.
            assertNull(PhotonPipelines.ParticlePipelineKey.of(material, PrimitiveTopology.QUADS).blend(), "no blend stays none");
        } finally {
            PremultipliedBlendPlan.setAccumulating(false);
        }
    }

    @Test
    void aKilaTextureIsBoundWithItsOwnFilterAndWrap() throws Exception {
        var material = new KilaMaterial();
        // With nearest set and repeat as the default wrap, the sampler expected below is REPEAT on
        // both axes with NEAREST filtering.
        material.main.texture.nearest = true; // and repeating, as a Kila texture wraps by default
        // the README's session plays this effect too
        EffectFilesTest.write(Photon.id("kila_nearest"), ParticlesTest.falling(1, emitter -> emitter.config.renderer.getMaterials().set(0, new MaterialSetting(material))).serializeNBT(Platform.getFrozenRegistry()));
        ConsoleLauncher.handle(mc, "/photon fx photon:kila_nearest block 60 70 10");
        ConsoleLauncher.handle(mc, "tick 1");
        // Keeps only draws whose pipeline id starts with photon:pipeline/kila; getFirst below
        // throws if there are none.
        var kila = photonDraws().stream().filter(draw -> draw.pipeline().startsWith("photon:pipeline/kila")).toList();
        assertEquals(new GpuSampler(AddressMode.REPEAT, AddressMode.REPEAT, FilterMode.NEAREST, FilterMode.NEAREST, false), kila.getFirst().samplers().get("MainSampler"));
        ConsoleLauncher.handle(mc, "/photon fx remove block 60 70 10 true");
    }

    @Test
    void aKilaMaterialGivenAnotherTextureBindsIt() {
        var material = new KilaMaterial();
        var setting = new MaterialSetting(material);
        // The first call comes before the texture changes, so the second call must show the new
        // texture rather than whatever the first call built.
        material.getRenderType(setting, PrimitiveTopology.QUADS);
        material.main.texture.texture = Photon.id("textures/particle/smoke.png");
        var type = material.getRenderType(setting, PrimitiveTopology.QUADS);
        // MainSampler now binds the smoke texture.
        assertEquals(Photon.id("textures/particle/smoke.png"), type.setup().textures().get("MainSampler").location());
    }

    /** Writes a library material file of the packs, at {@code assets/photon_fx/material/<name>}. */
    static void library(String name, IMaterial material) throws Exception {
        // Files go into a pack named library, at assets/photon_fx/material/<name> with no
        // extension, which is the form the file() paths below point to.
        var file = new File(mc.gameDirectory, "resourcepacks/library/assets/photon_fx/material/" + name);
        file.getParentFile().mkdirs();
        // The root holds type "material" and the material written under data.
        var root = new CompoundTag();
        root.putString("type", "material");
        root.put("data", IMaterial.write(material));
        // Written uncompressed.
        NbtIo.write(root, file.toPath());
    }

    @Test
    void resourceMaterialsResolveThroughTheLibraryAndACycleResolvesToNothing() throws Exception {
        // a and b point at each other, forming a cycle; c points at d, which is a plain texture.
        library("a", new UIResourceMaterial(IResourcePath.parse("file(assets/photon_fx/material/b)")));
        library("b", new UIResourceMaterial(IResourcePath.parse("file(assets/photon_fx/material/a)")));
        library("c", new UIResourceMaterial(IResourcePath.parse("file(assets/photon_fx/material/d)")));
        library("d", new TextureMaterial(Photon.id("textures/particle/ring.png")));
        // Reloading makes the new library files visible to the resource paths.
        mc.reloadResourcePacks().join();
        var chain = new UIResourceMaterial(IResourcePath.parse("file(assets/photon_fx/material/c)"));
        // c resolves through d to d's TextureMaterial, with ring.png as its texture.
        assertEquals(Photon.id("textures/particle/ring.png"), ((TextureMaterial) chain.getRawMaterial()).getTexture());
        var cycle = new UIResourceMaterial(IResourcePath.parse("file(assets/photon_fx/material/a)"));
        // The a → b → a cycle resolves to the shared MISSING material, and its render type is
        // null.
        assertSame(IMaterial.MISSING, cycle.getRawMaterial());
        assertNull(cycle.getRenderType(new MaterialSetting(cycle), PrimitiveTopology.QUADS));
        // The test passes only if preload(null) on the cycle returns without throwing.
        cycle.preload(null);
    }

    @Test
    void distancesSortFarthestFirstWithTiesByIndex() {
        // The array keys(5) returns is the one farToNear(5) sorts by, so it is filled in place;
        // both arrays may be longer than 5, hence copyOf.
        float[] keys = PhotonDistanceSort.keys(5);
        System.arraycopy(new float[]{2, 7.5f, 0, 7.5f, 3}, 0, keys, 0, 5);
        int[] order = PhotonDistanceSort.farToNear(5);
        // Largest key first: 7.5 at index 1 and at index 3, with the tie going to the lower index,
        // then 3 at index 4, 2 at index 0, and 0 at index 2.
        assertArrayEquals(new int[]{1, 3, 4, 0, 2}, java.util.Arrays.copyOf(order, 5));
    }
}
