/*
 * Plays particle effects in a booted game's level and checks physics, collisions, sub-emitters,
 * lifetimes, bursts, ground snapping and event dedupe from particle positions and listener events.
 * Every effect is built by falling, which makes one emitter named drops. play hands the effect to
 * a BlockEffectExecutor, and the tests search its runtime by that name. Time advances only through
 * mc.runTick or the console's tick command. Each test plays at its own block position, since the
 * executor cache is keyed by position and some tests count or look up the executors found there.
 */
package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.collision.CollisionEvent;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.EffectFilesTest;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.collider.ColliderConfig;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.CollisionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SubEmittersSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.ParticleLifetime;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** Particle effects played by executors in the started game's level, over its grass floor (top at y 64). */
public class ParticlesTest {
    /**
     * Set once by boot before any test and shared by all of them.
     */
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        mc = ConsoleLauncher.boot(message -> {});
    }

    /** The effects these tests leave playing would draw in the frames of the tests that follow. */
    @org.junit.jupiter.api.AfterAll
    static void endTheEffectsLeftPlaying() {
        // The cache map and each of its lists are copied before iterating, so destroying a runtime
        // can change them without disturbing these loops.
        for (var executors : List.copyOf(BlockEffectExecutor.CACHE.values())) {
            for (var executor : List.copyOf(executors)) if (executor.getRuntime() != null) executor.getRuntime().destroy(true);
        }
        ticks(1);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) mc.runTick();
    }

    /** An effect with one emitter: a burst of {@code count} still particles at the root, falling under gravity and colliding. */
    public static FX falling(int count, Consumer<ParticleEmitter> setup) {
        // Zero start speed, zero emission rate and a zero-size box put every particle of the
        // single burst at the root, at rest until gravity acts. The 400-tick duration and lifetime
        // keep the particles alive through a test. setup runs last, so it can override any of
        // these settings.
        var emitter = new ParticleEmitter();
        emitter.setName("drops");
        var config = emitter.config;
        config.setLooping(false);
        config.setDuration(400);
        config.setStartLifetime(NumberFunction.constant(400));
        config.setStartSpeed(NumberFunction.constant(0));
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.setCount(NumberFunction.constant(count));
        config.emission.getBursts().add(burst);
        ((com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box) config.shape.getShape()).setSize(new Vector3f());
        config.physics.setEnable(true);
        config.physics.setGravity(NumberFunction.constant(1));
        setup.accept(emitter);
        var fx = new FX();
        fx.getFxData().objects().add(emitter);
        return fx;
    }

    static FXRuntime play(FX fx, BlockPos pos) {
        var executor = new BlockEffectExecutor(fx, mc.level, pos);
        executor.start();
        return executor.getRuntime();
    }

    static ParticleEmitter emitter(FXRuntime runtime) {
        return (ParticleEmitter) runtime.findObject("drops");
    }

    static List<TileParticle> particles(FXRuntime runtime) {
        // Particles live in a map keyed by name, and this returns the list stored under particles.
        return emitter(runtime).getParticles().get("particles");
    }

    @Test
    void particlesBounceStickOrDieAsThePhysicsSay() {
        List<float[]> impacts = new ArrayList<>();
        // An executor at block (x, 70, 10) puts its root at the block's center, y 70.5, which is
        // 6.5 above the floor top at 64.
        FXRuntime bouncing = play(falling(1, e -> e.config.physics.setBounceRate(NumberFunction.constant(0.5f))), new BlockPos(10, 70, 10));
        emitter(bouncing).addCollisionListener((effect, particle, event) -> {
            if (event.type() == CollisionEvent.Type.IMPACT) impacts.add(new float[]{event.speed(), event.position().y});
        });
        FXRuntime sticking = play(falling(1, e -> e.config.physics.collision.response.setStick(true)), new BlockPos(12, 70, 10));
        FXRuntime dying = play(falling(3, e -> e.config.physics.setRemovedWhenCollided(true)), new BlockPos(14, 70, 10));
        // One tick fires the burst, so all three dying particles exist before any has reached the
        // floor.
        ticks(1);
        assertEquals(3, particles(dying).size());
        while (impacts.isEmpty()) ticks(1);
        TileParticle drop = particles(bouncing).getFirst();
        assertEquals(64, impacts.getFirst()[1], 1e-4, "hit the floor top");
        // Read before further ticks, when velocityY is still the rebound: bounce rate 0.5 times
        // the impact speed.
        assertEquals(0.5 * impacts.getFirst()[0], drop.velocityY, 0.05, "left the floor at half the impact speed");
        // Sixty more ticks let the sticking particle land and the dying ones reach the floor.
        // 64.05, just 0.05 above the floor top, is the resting height every test here checks for a
        // particle lying on a block.
        ticks(60);
        TileParticle stuck = particles(sticking).getFirst();
        assertEquals(0, stuck.stuckKind, "stuck to a block");
        assertEquals(64.05, stuck.getWorldPos().y, 1e-3);
        assertTrue(particles(dying).isEmpty(), "removed on contact");
        assertTrue(drop.getWorldPos().y >= 64.05 - 1e-3, "never below the floor");
    }

    @Test
    void aRandomRollIsDrawnOncePerParticle() {
        FXRuntime runtime = play(falling(1, e -> {
            e.config.rotationOverLifetime.setEnable(true);
            e.config.rotationOverLifetime.setRoll(new RandomConstant(0, 360));
        }), new BlockPos(16, 70, 10));
        // Partial ticks 0 and 0.5 of the same tick are compared, and a roll drawn again for each
        // frame would differ between them.
        ticks(1);
        TileParticle particle = particles(runtime).getFirst();
        assertEquals(particle.getRealRotation(0).z, particle.getRealRotation(0.5f).z, "the same roll in each frame");
    }

    @Test
    void collidersStopParticlesAndTriggersReportEnterAndExit() {
        // With bounce 0 the particle stays on the first surface it meets. The plane sits 3 below
        // the root at 70.5, at 67.5 and above the floor, so the particle rests at 67.55. The
        // trigger sphere, 1.5 below the root, lies on its way down.
        FX fx = falling(1, e -> e.config.physics.setBounceRate(NumberFunction.constant(0)));
        var plane = new ColliderObject();
        plane.config.setShape(ColliderConfig.Shape.Plane);
        plane.transform().localPosition(new Vector3f(0, -3, 0));
        var trigger = new ColliderObject();
        trigger.config.setShape(ColliderConfig.Shape.Sphere);
        trigger.config.setTrigger(true);
        trigger.transform().localPosition(new Vector3f(0, -1.5f, 0));
        fx.getFxData().objects().addAll(List.of(plane, trigger));
        List<CollisionEvent.Type> events = new ArrayList<>();
        FXRuntime runtime = play(fx, new BlockPos(20, 70, 10));
        emitter(runtime).addCollisionListener((effect, particle, event) -> {
            // The runtime holds its own object for each id, so the event target is matched against
            // the played trigger looked up by the template's id, not against the template.
            if (event.kind() == 3 && event.target() == runtime.objects.get(trigger.id())) events.add(event.type());
        });
        ticks(60);
        assertEquals(List.of(CollisionEvent.Type.TRIGGER_ENTER, CollisionEvent.Type.TRIGGER_EXIT), events);
        assertEquals(67.55, particles(runtime).getFirst().getWorldPos().y, 0.01, "rests on the plane 3 below the emitter");
    }

    @Test
    void anEntityMovingThroughAStillParticleHitsItInTheSweep() {
        List<CollisionEvent> hits = new ArrayList<>();
        FXRuntime runtime = play(falling(1, e -> {
            // Without gravity the particle stays at its root, x 70.5, y 66.5.
            e.config.physics.setGravity(NumberFunction.constant(0));
            e.config.physics.collision.setEntities(true);
        }), new BlockPos(70, 66, 10));
        emitter(runtime).addCollisionListener((effect, particle, event) -> hits.add(event));
        var stand = net.minecraft.world.entity.EntityTypes.ARMOR_STAND.create(mc.level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        stand.setPos(71.5, 65, 10.5);
        mc.level.addFreshEntity(stand);
        ticks(2);
        // in one tick from one side of the particle to the other: neither box holds it
        stand.setPos(69.5, 65, 10.5);
        ticks(1);
        assertTrue(hits.stream().anyMatch(event -> event.kind() == com.lowdragmc.photon.client.collision.Contact.ENTITY), "the stand's motion is swept");
        stand.discard();
        runtime.destroy(true);
    }

    @Test
    void subEmittersFireWhereParticlesAreBornAndHitBesideTheirParent() throws Exception {
        var spark = Identifier.fromNamespaceAndPath("photon", "test/spark");
        // The spark effect is saved as photon:test/spark, and the FX cache is cleared so that
        // later lookups of that location read the new file.
        EffectFilesTest.write(spark, falling(1, e -> {}).serializeNBT(Platform.getFrozenRegistry()));
        FXHelper.clearCache();
        FXRuntime runtime = play(falling(3, e -> {
            // One sub-emitter plays the spark at each particle's birth and one at each collision.
            for (var event : List.of(SubEmittersSetting.Event.Birth, SubEmittersSetting.Event.Collision)) {
                var sub = new SubEmittersSetting.Emitter();
                sub.setFxLocation(spark);
                sub.setEvent(event);
                e.config.subEmitters.getEmitters().add(sub);
            }
            e.config.subEmitters.setEnable(true);
        }), new BlockPos(30, 70, 10));
        ticks(1);
        // The parent's executor plus one spark executor per born particle: 1 + 3.
        assertEquals(4, BlockEffectExecutor.CACHE.get(new BlockPos(30, 70, 10)).size(), "three births play beside the parent");
        ticks(30);
        // Sparks from collisions are cached at the impact's block on the floor, y 64, not at the
        // parent's block.
        var spawned = BlockEffectExecutor.CACHE.get(new BlockPos(30, 64, 10));
        assertNotNull(spawned, "an effect plays at the impact");
        assertEquals(spark, spawned.getFirst().getFx().getFxLocation());
        assertTrue(runtime.isValid() && particles(runtime).size() == 3, "the parent plays on");
        runtime.destroy(true);
    }

    @Test
    void aBlockPlacedUnderCachedFallingParticlesIsHit() {
        // Sticking keeps the particle where it first lands, so its height shows which surface it
        // hit.
        FXRuntime runtime = play(falling(1, e -> e.config.physics.collision.response.setStick(true)), new BlockPos(40, 70, 10));
        ticks(4);
        // The particle is already falling when stone fills y 66, whose top at 67 lies above the
        // floor.
        mc.getSingleplayerServer().overworld().setBlockAndUpdate(new BlockPos(40, 66, 10), Blocks.STONE.defaultBlockState());
        ticks(40);
        assertEquals(67.05, particles(runtime).getFirst().getWorldPos().y, 1e-3, "rests on the new block, not the floor");
        // With the stone gone the stuck particle falls on to the floor.
        mc.getSingleplayerServer().overworld().setBlockAndUpdate(new BlockPos(40, 66, 10), Blocks.AIR.defaultBlockState());
        ticks(40);
        assertEquals(64.05, particles(runtime).getFirst().getWorldPos().y, 1e-3, "falls again once it is gone");
    }

    @Test
    void aPlayedEffectFromAPackRestsOnTheFloor() throws Exception {
        var root = falling(5, e -> e.config.physics.setBounceRate(NumberFunction.constant(0))).serializeNBT(Platform.getFrozenRegistry());
        // The effect is saved with a version entry into a resource pack folder, packs are reloaded
        // and the FX cache is cleared before the command plays photon:drops.
        root.putInt("version", 1);
        var file = new java.io.File(mc.gameDirectory, "resourcepacks/particles/assets/photon/fx/drops.fx");
        file.getParentFile().mkdirs();
        net.minecraft.nbt.NbtIo.writeCompressed(root, file.toPath());
        mc.reloadResourcePacks().join();
        FXHelper.clearCache();
        assertTrue(ConsoleLauncher.handle(mc, "/photon fx photon:drops block 60 70 10"));
        assertTrue(ConsoleLauncher.handle(mc, "tick 60"));
        // The command's executor is the first one cached at its block. With bounce 0 all five
        // particles lie on the floor after 60 ticks.
        var runtime = BlockEffectExecutor.CACHE.get(new BlockPos(60, 70, 10)).getFirst().getRuntime();
        assertEquals(5, particles(runtime).size());
        for (TileParticle particle : particles(runtime)) assertEquals(64.05, particle.getWorldPos().y, 1e-3);
    }

    @Test
    void lifetimeModesBurstsGroundSnapAndDedupe() {
        // Loop: 45 ticks into a 20-tick cycle is 5 ticks in, t = 5/20 = 0.25. PingPong: 25 is 5
        // ticks into the returning half of a 40-tick round trip, t = 1 - 5/20 = 0.75.
        assertEquals(0.25f, ParticleLifetime.t(ParticleLifetime.Mode.Loop, 45, 20), 1e-6);
        assertEquals(0.75f, ParticleLifetime.t(ParticleLifetime.Mode.PingPong, 25, 20), 1e-6);
        // The last argument is the wind-down flag. Without it a Once particle at its lifetime of
        // 20 is expired, while a Loop particle with the same lifetime goes on.
        assertTrue(ParticleLifetime.expired(ParticleLifetime.Mode.Once, 19, 20, 20, false));
        assertFalse(ParticleLifetime.expired(ParticleLifetime.Mode.Loop, 199, 200, 20, false));
        // winding down, a loop ends with its cycle and an infinite particle (lifetime 0) at once
        assertFalse(ParticleLifetime.expired(ParticleLifetime.Mode.Loop, 198, 199, 20, true));
        assertTrue(ParticleLifetime.expired(ParticleLifetime.Mode.Loop, 199, 200, 20, true));
        assertFalse(ParticleLifetime.expired(ParticleLifetime.Mode.Once, 99, 100, 0, false));
        assertTrue(ParticleLifetime.expired(ParticleLifetime.Mode.Once, 99, 100, 0, true));

        // Fires at ticks 5, 15 and 25. firesIn counts firings from its first tick up to but not
        // including its second, so [0,5) holds none, [5,6) holds 5, [6,16) holds 15 and [16,26)
        // holds 25, while [26,100) holds none because the three cycles are spent.
        var burst = new EmissionSetting.Burst();
        burst.time = 5;
        burst.cycles = 3;
        burst.interval = 10;
        assertEquals(List.of(0, 1, 1, 1, 0), List.of(burst.firesIn(0, 5), burst.firesIn(5, 6), burst.firesIn(6, 16), burst.firesIn(16, 26), burst.firesIn(26, 100)));

        FXRuntime once = play(falling(4, e -> {
            e.config.setStartLifetime(NumberFunction.constant(10));
            e.config.physics.setEnable(false);
        }), new BlockPos(50, 70, 10));
        // With lifetime 10 and no physics, all four particles are alive after 5 ticks and gone
        // after 15.
        ticks(5);
        assertEquals(4, particles(once).size());
        ticks(10);
        assertTrue(particles(once).isEmpty(), "once-through particles die at their lifetime");

        FXRuntime snapped = play(falling(1, e -> {
            e.config.physics.setEnable(false);
            e.config.shape.getGroundSnap().setEnable(true);
        }), new BlockPos(52, 66, 10));
        ticks(1);
        assertEquals(64, particles(snapped).getFirst().getWorldPos().y, 1e-4, "spawned on the ground below");
        FXRuntime void_ = play(falling(1, e -> {
            e.config.shape.getGroundSnap().setEnable(true);
            e.config.shape.getGroundSnap().setDiscardWithoutGround(true);
        }), new BlockPos(54, 90, 10));
        ticks(1);
        assertTrue(particles(void_).isEmpty(), "no ground within reach: discarded");

        List<CollisionEvent> reported = new ArrayList<>();
        FXRuntime deduped = play(falling(3, e -> {
            var events = e.config.physics.collision.events;
            events.setDedupe(CollisionSetting.Dedupe.PerEmitter);
            events.setCooldown(1000);
        }), new BlockPos(56, 65, 10));
        emitter(deduped).addCollisionListener((effect, particle, event) -> reported.add(event));
        ticks(40);
        assertEquals(1, reported.size(), "three particles on one block within the cooldown report once");
    }
}
