/*
 * Plays effects in the booted game and checks what they add to the rendered frame.
 * FrameDraws.lastFrame gives the pass and vertex count of each of the last frame's draws, and
 * PhotonLights.lastFrame gives its lights. Effects are played by a BlockEffectExecutor or an
 * EntityEffectExecutor, or loaded from a resource pack file and started by console command. The
 * console's tick command runs before each read of the frame. An executor at a block plays its root
 * at that block's center, so block 30 70 30 gives 30.5, 70.5, 30.5.
 */
package com.lowdragmc.photon.client.render;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.EntityEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.property.PositionPropertyType;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.ParticlesTest;
import com.lowdragmc.photon.client.gameobject.emitter.aratrail.AraTrailEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamConfig;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaPresets;
import com.lowdragmc.photon.client.gameobject.light.FogVolumeObject;
import com.lowdragmc.photon.client.gameobject.light.LightObject;
import com.lowdragmc.photon.client.gameobject.particle.BeamParticle;
import com.lowdragmc.photon.client.gameobject.particle.aratrail.AraTrailParticle;
import com.lowdragmc.photon.client.light.PhotonLights;
import com.mojang.blaze3d.systems.FrameDraws;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Beams, trails, lights, distortion and bloom of played effects, read from the frame's draws and lights. */
public class EffectPassesTest {
    static Minecraft mc;

    @BeforeAll
    static void boot() throws Exception {
        mc = ConsoleLauncher.boot(message -> {});
        // the frames are the world's alone: an editor left open by another test draws its scene into them
        mc.setScreen(null);
    }

    static FX fx(FXObject... objects) {
        var fx = new FX();
        fx.getFxData().objects().addAll(List.of(objects));
        return fx;
    }

    static FXRuntime play(FX fx, BlockPos pos) {
        var executor = new BlockEffectExecutor(fx, mc.level, pos);
        executor.start();
        return executor.getRuntime();
    }

    static List<String> passes() {
        // One entry per draw in draw order, so a pass name can appear more than once.
        return FrameDraws.lastFrame().stream().map(FrameDraws.Draw::pass).toList();
    }

    @Test
    void aBeamStopsAtTheBlockItHits() {
        var beam = new BeamEmitter();
        beam.setName("beam");
        beam.getConfig().setRaycast(BeamConfig.RaycastMode.BLOCKS);
        // The end is 20 below the root at 70.5, so with nothing in the way it would be y 50.5.
        // Block raycasting stops it at the floor top, 64.
        beam.getConfig().getEnd().set(0, -20, 0);
        var runtime = play(fx(beam), new BlockPos(30, 70, 30));
        ConsoleLauncher.handle(mc, "tick 1");
        var played = (BeamEmitter) runtime.findObject("beam");
        // A fresh BeamParticle on the played emitter's config computes the end from the emitter's
        // world position.
        var end = new BeamParticle(played, played.getConfig()).getRealEnd(played.transform().position());
        assertEquals(new Vector3f(30.5f, 64, 30.5f), end, "on the floor's top, not 20 blocks down at y 50.5");
        // Exactly one four-vertex draw in Photon LAST, the beam's band.
        var band = FrameDraws.lastFrame().stream().filter(draw -> draw.pass().equals("Photon LAST") && draw.vertices() == 4).toList();
        assertEquals(1, band.size(), FrameDraws.lastFrame().toString());
        runtime.destroy(true);
    }

    @Test
    void aTrailFollowsItsMovingObject() throws Exception {
        var stand = new Entity(EntityType.ARMOR_STAND, mc.level);
        stand.setPos(34.5, 66, 30.5);
        mc.level.addFreshEntity(stand);
        var trail = new AraTrailEmitter();
        trail.setName("trail");
        // The trail plays on the stand, which moves one block in x before each of four ticks.
        var executor = new EntityEffectExecutor(fx(trail), mc.level, stand);
        executor.start();
        for (int i = 1; i <= 4; i++) {
            stand.setPos(34.5 + i, 66, 30.5);
            ConsoleLauncher.handle(mc, "tick 1");
        }
        // trailParticle is private, so its points are read through reflection.
        var field = AraTrailEmitter.class.getDeclaredField("trailParticle");
        field.setAccessible(true);
        var points = ((AraTrailParticle) field.get(executor.getRuntime().findObject("trail"))).getPoints();
        assertEquals(List.of(new Vector3f(35.5f, 66, 30.5f), new Vector3f(36.5f, 66, 30.5f), new Vector3f(37.5f, 66, 30.5f), new Vector3f(38.5f, 66, 30.5f)),
                points.stream().map(point -> point.position).toList(), "a point where the stand was at each tick, the head on it");
        // Four points make three segments of four vertices each, 12 in one draw.
        assertTrue(FrameDraws.lastFrame().stream().anyMatch(draw -> draw.pass().equals("Photon LAST") && draw.vertices() == 12), "three segments");
        stand.discard();
        mc.level.removeEntity(stand);
        executor.getRuntime().destroy(true);
    }

    @Test
    void aLightObjectAddsALightToTheFramesLights() {
        var light = new LightObject();
        // The light sits at the root, the center of block 40 66 30.
        light.config.setRange(com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction.constant(6));
        var runtime = play(fx(light), new BlockPos(40, 66, 30));
        ConsoleLauncher.handle(mc, "tick 1");
        var lights = PhotonLights.lastFrame();
        assertEquals(1, lights.size());
        assertEquals(List.of(40.5, 66.5, 30.5, 6f), List.of(lights.getFirst().x, lights.getFirst().y, lights.getFirst().z, lights.getFirst().range));
        // The three light passes run in this order while a light exists. After the runtime is
        // destroyed and one more tick runs, both the light list and the light passes are gone.
        assertEquals(List.of("Photon dynamic lights", "Photon dynamic lights blur", "Photon dynamic lights composite"),
                passes().stream().filter(pass -> pass.contains("light")).toList());
        runtime.destroy(true);
        ConsoleLauncher.handle(mc, "tick 1");
        assertEquals(List.of(), PhotonLights.lastFrame());
        assertTrue(passes().stream().noneMatch(pass -> pass.contains("light")));
    }

    @Test
    void aParticlesTrailOutlivesItUntilItsLastPointDies() {
        var runtime = play(ParticlesTest.falling(1, emitter -> {
            // Duration 1 and lifetime 5 let the one particle die within 8 ticks while the points
            // of its trail, with time 0.5, still live. The runtime counts as finished only once
            // those points die too, within 10 more ticks.
            emitter.config.setDuration(1);
            emitter.config.setStartLifetime(com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction.constant(5));
            emitter.config.trails.setEnable(true);
            emitter.config.trails.setTrailType(com.lowdragmc.photon.client.gameobject.emitter.data.TrailsSetting.TrailType.ARA_TRAIL);
            emitter.config.trails.araConfig.time = 0.5f;
        }), new BlockPos(44, 75, 30));
        ConsoleLauncher.handle(mc, "tick 8");
        var emitter = (com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter) runtime.findObject("drops");
        assertEquals(0, emitter.getParticleAmount(), "the particle has died");
        assertTrue(passes().contains("Photon LAST"), "its trail is still drawn");
        assertFalse(runtime.isFinished());
        ConsoleLauncher.handle(mc, "tick 10");
        assertTrue(runtime.isFinished(), "the trail's points have died");
    }

    /**
     * The README's effect {@code photon:passes}: a beam down onto the floor, a trail moved by its timeline, a light, a
     * fog volume, and an emitter of heat-haze particles (a distortion material) whose renderer blooms; the distortion and bloom
     * passes run while it plays, and only then.
     */
    @Test
    void distortionAndBloomRunWhenAnEffectAsksForThemAndNotOtherwise() throws Exception {
        var beam = new BeamEmitter();
        beam.getConfig().setRaycast(BeamConfig.RaycastMode.BLOCKS);
        beam.getConfig().getEnd().set(0, -20, 0);
        var trail = new AraTrailEmitter();
        var haze = ParticlesTest.falling(3, emitter -> {
            emitter.config.physics.setEnable(false);
            // The haze emitter is taken out of the FX that falling built and added to this one.
            // Its first material slot becomes heat haze.
            emitter.config.renderer.getMaterials().set(0, new MaterialSetting(KilaPresets.HEAT_HAZE.create()));
            emitter.config.renderer.setBloom(true);
        }).getFxData().objects().getFirst();
        var fx = fx(beam, trail, new LightObject(), new FogVolumeObject(), (FXObject) haze);
        // The track targets the trail by id and keys its position property, so the timeline moves
        // the trail while it plays.
        var move = new AnimationTrack();
        move.targetId(trail.id());
        var property = PositionPropertyType.INSTANCE.create(trail);
        property.putKey(0, 0, 0);
        property.putKey(0, 40, 4);
        move.properties().add(property);
        fx.getFxData().timeline().tracks().add(move);
        // Saved with a version entry to a resource pack, after which packs are reloaded and the FX
        // cache is cleared so the command loads this file.
        var root = fx.serializeNBT(Platform.getFrozenRegistry());
        root.putInt("version", 1);
        var file = new File(mc.gameDirectory, "resourcepacks/passes/assets/photon/fx/passes.fx");
        file.getParentFile().mkdirs();
        NbtIo.writeCompressed(root, file.toPath());
        mc.reloadResourcePacks().join();
        FXHelper.clearCache();

        ConsoleLauncher.handle(mc, "/photon fx photon:passes block 0 70 3");
        ConsoleLauncher.handle(mc, "tick 5");
        var passes = passes();
        for (String pass : new String[]{"Photon stacked distortion", "Photon stacked distortion bend", "Photon bloom composite", "Photon dynamic lights", "Photon fog volumes"}) {
            assertTrue(passes.contains(pass), pass + " in " + FrameDraws.lastFrame());
        }
        // the config file the start wrote with the defaults, turned off there and read as a start reads it
        var config = new java.io.File(mc.gameDirectory, "config/photon-client.toml").toPath();
        // The replacement needs the file to hold enableBloom = true as written with the defaults,
        // otherwise bloom stays on.
        java.nio.file.Files.writeString(config, java.nio.file.Files.readString(config).replace("enableBloom = true", "enableBloom = false"));
        net.neoforged.fml.config.ModConfigs.loadAll(config.getParent());
        try {
            ConsoleLauncher.handle(mc, "tick 1");
            assertTrue(passes().stream().noneMatch(pass -> pass.startsWith("Photon bloom")), "bloom is off in the config");
        } finally {
            // Bloom is turned back on in the finally block, so later tests draw with it even if
            // the check fails. The next assertion shows that setting the value also writes it to
            // the file.
            PhotonConfig.INSTANCE.enableBloom.set(true);
        }
        assertTrue(java.nio.file.Files.readString(config).contains("enableBloom = true"), "a value set is saved");
        // The effect at block 0 70 3 is removed before plain particles, with neither a distortion
        // material nor bloom, play at the same block. Their frame must hold no stacked distortion
        // or bloom pass.
        ConsoleLauncher.handle(mc, "/photon fx remove block 0 70 3 true");
        var plain = play(ParticlesTest.falling(3, emitter -> emitter.config.physics.setEnable(false)), new BlockPos(0, 70, 3));
        ConsoleLauncher.handle(mc, "tick 1");
        assertTrue(passes().contains("Photon LAST"), "the plain particles are drawn");
        assertTrue(passes().stream().noneMatch(pass -> pass.startsWith("Photon stacked") || pass.startsWith("Photon bloom")), passes().toString());
        plain.destroy(true);
    }
}
