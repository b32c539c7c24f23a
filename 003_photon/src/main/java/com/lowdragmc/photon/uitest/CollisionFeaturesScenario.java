/*
 * Runs a dev-only client UI scenario for particle collision. A server step first builds a test
 * site, adds a stone beam target, a torch, a snow layer, a water pool and an armor stand, and the
 * scenario waits until the client sees them. Each later client step then builds emitters,
 * colliders or beams in a private runtime through Rig, ticks that runtime by hand, and checks
 * where particles end up or which collision events they report. The static ORIGIN, TOP and STAND
 * references carry state between steps: server steps set them, and client steps read them through
 * at, y and stand. So the site step must run before every other step, and the teardown restores
 * the world after them.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.TransformRef;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.collision.CollisionEvent;
import com.lowdragmc.photon.client.collision.CollisionQuery;
import com.lowdragmc.photon.client.collision.CollisionWorld;
import com.lowdragmc.photon.client.collision.Contact;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.collider.ColliderConfig;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
import com.lowdragmc.photon.client.gameobject.emitter.aratrail.AraTrailEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamConfig;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.data.CollisionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.GroundSnapSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SubEmittersSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.Curve;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.ECBCurves;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.BeamParticle;
import com.lowdragmc.photon.client.gameobject.particle.IParticle;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.lowdragmc.photon.client.gameobject.particle.aratrail.AraTrailParticle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// {@link CollisionSetting}'s surface: each collider shape catching particles, triggers, the
/// block/entity/surface filters, spawn-on-ground, beam raycast modes, Ara trail points, local-space
/// particles, the de-duplication modes, collision sub-emitters, and save/load of all of those
/// settings.
@LDLRegisterClient(name = "collision_features", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class CollisionFeaturesScenario implements UIScenario {
    /// The site's origin, the stone in the world's topmost section, and the armor stand's id.
    private static final AtomicReference<BlockPos> ORIGIN = new AtomicReference<>();
    /**
     * Set only by the server step that runs after all collision steps. The teardown clears it with
     * getAndSet, so it puts air back only when that stone was actually placed.
     */
    private static final AtomicReference<BlockPos> TOP = new AtomicReference<>();
    /**
     * Holds the server entity's UUID, which the teardown uses to find and discard the stand.
     * Client steps never use it: they find their own copy of the stand by position through
     * stand(ctx).
     */
    private static final AtomicReference<UUID> STAND = new AtomicReference<>();

    /// Each particle's size along one axis.
    private static final float SIZE = 0.2f;
    /**
     * HALF is 0.1. A particle resting on a surface at height h has its center at h + HALF, which
     * is the height most checks expect. For example, a plane at local -3 under an emitter at y 7
     * gives y(4) + HALF.
     */
    private static final double HALF = SIZE / 2;
    /**
     * Tolerance for particles that have come to rest. Steps where a collider or the effect moved
     * on the last tick use the looser 1.0e-2 instead.
     */
    private static final double EPS = 1.0e-3;

    @Override
    public void configure(ScenarioOptions options) {
        // 600_000 ms is ten minutes, enough for the whole chain, where some steps tick thousands
        // of particles for over a hundred ticks.
        options.scenarioTimeoutMs(600_000);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // Runs on the server so the blocks and the stand exist in the real world. The client steps
        // later read them back through ctx.level().
        s.server("build the site", sc -> {
            var level = sc.level();
            // The origin is stored before anything is built, so every later step and the teardown
            // work relative to the same position.
            var origin = LightSite.claim(sc.player());
            ORIGIN.set(origin);
            // The checks throughout assume the heights this site gives: the ground's top face at
            // y(1) and the stone platform's top at y(10).
            CollisionBenchScenario.buildSite(level, origin);
            // a stone in the beams' way, short of the armor stand
            level.setBlock(origin.offset(17, 1, 22), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            // a torch and a snow layer, blocks with no collision shape, for the beam step
            level.setBlock(origin.offset(30, 20, 30), Blocks.TORCH.defaultBlockState(), Block.UPDATE_CLIENTS);
            // The torch at (30,20,30) and this snow layer at (32,20,30) are the targets of
            // beamBlocks' straight-down OUTLINE and VISUAL rays, which are cast from y 22 down to
            // y 18.
            level.setBlock(origin.offset(32, 20, 30), Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
            // water two blocks deep in the ground corner, for the surface steps
            for (int x = 4; x < 8; x++) {
                // The pool fills x 4..7, z 47..50 at y -1 and 0, a 4 by 4 square two blocks deep.
                // fluidSurface drops particles inside it at (6, -0.3, 49) and above it at (6, 4,
                // 49), and the teardown turns these same cells back into dirt and grass.
                for (int z = 47; z < 51; z++) {
                    for (int y = -1; y <= 0; y++) {
                        level.setBlock(origin.offset(x, y, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
            // create can return null. In that case STAND stays unset, nothing is spawned, and the
            // stand steps stop at their require checks.
            var stand = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.COMMAND);
            if (stand != null) {
                // feet on the ground
                stand.snapTo(origin.getX() + 20.5, origin.getY() + 1, origin.getZ() + 22.5, 0, 0);
                // With no gravity the stand keeps the spot it was snapped to, so its bounding box
                // is the same in every step that reads it.
                stand.setNoGravity(true);
                level.addFreshEntity(stand);
                // The id is recorded only once the entity has been added, so the teardown only
                // looks up a stand that was really spawned.
                STAND.set(stand.getUUID());
            }
            // above and behind the site, looking down at it
            sc.player().teleportTo(level, origin.getX() + 24.5, origin.getY() + 14, origin.getZ() - 8.5,
                    Set.of(), 0, 30, true);
        }).serverTicks(40).ticks(10).waitUntil("site and armor stand loaded on the client", ctx ->
                ctx.level() != null
                && ctx.level().getBlockState(CollisionBenchScenario.platformBlock(ORIGIN.get())).is(Blocks.STONE)
                && ctx.level().getBlockState(ORIGIN.get().offset(17, 1, 22)).is(Blocks.STONE)
                && stand(ctx) != null)

                .step("a plane collider holds particles up", CollisionFeaturesScenario::planeCollider)
                .step("a rising plane carries them up", CollisionFeaturesScenario::risingPlane)
                .step("Local particles ride a plane that moves with them", CollisionFeaturesScenario::ridingPlane)
                .step("a turned box collider is never entered", CollisionFeaturesScenario::boxCollider)
                .step("a trigger sphere reports every crossing", CollisionFeaturesScenario::triggerSphere)
                .step("a trigger can kill on entry", CollisionFeaturesScenario::triggerKill)
                .step("born inside a trigger: entered, then left", CollisionFeaturesScenario::triggerBornInside)
                .step("particles land on an armor stand", CollisionFeaturesScenario::entitySolid)
                .step("an entity as a trigger", CollisionFeaturesScenario::entityTrigger)
                .step("water surfaces", CollisionFeaturesScenario::fluidSurface)
                .step("block filters", CollisionFeaturesScenario::blockFilter)
                .step("ground snap", CollisionFeaturesScenario::groundSnap)
                .step("ground snap along the emitter's -Y", CollisionFeaturesScenario::groundSnapSideways)
                .step("ground snap with nothing in reach", CollisionFeaturesScenario::groundSnapMissing)
                .step("beam raycasts end where vanilla's clip does", CollisionFeaturesScenario::beamBlocks)
                .step("beam raycasts against entities", CollisionFeaturesScenario::beamEntities)
                .step("Ara trail points lie on the ground", CollisionFeaturesScenario::araTrail)
                .step("Local-space particles dragged into the ground", CollisionFeaturesScenario::localDrag)
                .step("stuck particles stay where they hit a wall", CollisionFeaturesScenario::stickToWall)
                .step("stuck particles ride a collider, and fall when it goes", CollisionFeaturesScenario::stickToCollider)
                .step("stuck particles turn with a turning collider", CollisionFeaturesScenario::stickToTurningCollider)
                .step("stuck particles that grow and wobble hold on as blocks change", CollisionFeaturesScenario::stuckThroughBlockChanges)
                .step("ground snap under a low ceiling", CollisionFeaturesScenario::groundSnapUnderCeiling)
                .step("a slowed effect's collider still sweeps its whole tick", CollisionFeaturesScenario::slowedSweep)
                .step("sub-emitters filter collisions by surface", CollisionFeaturesScenario::surfaceFilter)
                .step("an executor's owner is not collided with", CollisionFeaturesScenario::executorOwner)
                .step("entity type lists: only, and except on top", CollisionFeaturesScenario::entityTypeLists)
                .step("entities around where the effect starts are ignored", CollisionFeaturesScenario::sourceExclusion)
                .step("impacts de-duplicate per emitter and per particle", CollisionFeaturesScenario::dedupeImpacts)
                .step("emitters sharing a group de-duplicate together", CollisionFeaturesScenario::dedupeGroups)
                .step("impacts and contact deaths de-duplicate apart", CollisionFeaturesScenario::dedupeImpactsAndDeaths)
                .step("de-duplication and surfaces gate real sub-emitter spawns", CollisionFeaturesScenario::dedupeSubEmitters)
                .step("parallel updates match serial ones", CollisionFeaturesScenario::determinism)
                .step("collision settings survive saving and loading", CollisionFeaturesScenario::persistence)

                .server("a stone in the topmost section of the world", sc -> {
                    // This stone is placed only after every collision step, at the level's max Y,
                    // so it lies in the world's topmost section. It sits 2 blocks in x and z from
                    // the origin.
                    var origin = ORIGIN.get();
                    var top = new BlockPos(origin.getX() + 2, sc.level().getMaxY(), origin.getZ() + 2);
                    // Stored before the block is set, so the client wait condition and topSection
                    // read the same position.
                    TOP.set(top);
                    sc.level().setBlock(top, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }).serverTicks(5).waitUntil("the stone reached the client", ctx ->
                        ctx.level().getBlockState(TOP.get()).is(Blocks.STONE))
                .step("the topmost section collides", CollisionFeaturesScenario::topSection);

        // Undoes the setup in turn: the top stone, then the stand, then the site and the pool,
        // then the origin's claim.
        s.teardownServer("put the world back", sc -> {
            // getAndSet(null) leaves TOP empty, so if the teardown ran a second time it would not
            // touch that block again.
            var top = TOP.getAndSet(null);
            if (top != null) sc.level().setBlock(top, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            var id = STAND.getAndSet(null);
            // getEntity on the server level resolves the UUID. A stand that is already gone gives
            // null and is skipped.
            var stand = id == null ? null : sc.level().getEntity(id);
            if (stand != null) stand.discard();
            var origin = ORIGIN.get();
            // ORIGIN is null only when the site step never stored it. In that case only the stand
            // and the release are handled.
            if (origin != null) {
                CollisionBenchScenario.clearSite(sc.level(), origin);
                // the water back to dirt and grass
                for (int x = 4; x < 8; x++) {
                    for (int z = 47; z < 51; z++) {
                        // y -1 becomes dirt and y 0 becomes grass, the same cells the site step
                        // filled with water, so the ground around the pool is whole again.
                        sc.level().setBlock(origin.offset(x, -1, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
                        sc.level().setBlock(origin.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
            // Released last, after every block and entity built on the claimed origin has been
            // removed.
            LightSite.release(sc.player());
        });
    }

    // ---- colliders --------------------------------------------------------------------------------------------

    /// Column over a plane at local y=-3: they fall, land on it, and rest with their half-extent
    /// above it, each landing reported as one impact and resting on it reporting nothing more.
    private static void planeCollider(TestContext ctx) {
        // 400 particles are born in one burst on a flat 3 by 3 square. They fall with gravity and
        // never bounce, so each should land exactly once.
        var emitter = column(400, 3);
        var plane = new ColliderObject();
        plane.config.setShape(ColliderConfig.Shape.Plane);
        // Positions are local to the rig's root at (6,7,6), so a plane at local -3 sits at world
        // y(4).
        plane.transform().localPosition(new Vector3f(0, -3, 0));
        var impacts = new AtomicInteger();
        // Counts only impacts whose target is this plane object. The listener fires while the rig
        // ticks, so the count is read between tick calls.
        emitter.addCollisionListener((effect, p, e) -> {
            if (e.type() == CollisionEvent.Type.IMPACT && e.target() == plane) impacts.incrementAndGet();
        });
        var rig = new Rig(ctx.level(), at(6, 7, 6), emitter, plane);

        // 60 ticks are enough for every particle to land. The counter is then reset, so the next
        // 40 ticks show whether particles resting on the plane report again.
        rig.tick(60);
        var impact = impacts.getAndSet(0);
        rig.tick(40);
        var particles = alive(emitter);
        // spread is the worst distance of any particle from the expected height, and it is 0 for
        // an empty list. That is why each check also tests the count.
        ctx.check("all 400 rest on the plane, their half extent above it",
                particles.size() == 400 && spread(particles, y(4) + HALF) < EPS,
                y(4) + HALF, describe(particles));
        ctx.check("each landing was one impact on the plane", impact == 400, 400, impact);
        ctx.check("resting on it reports nothing more", impacts.get() == 0, 0, impacts.get());
        rig.remove();
    }

    /// A plane that rises after they landed on it carries them up with it.
    private static void risingPlane(TestContext ctx) {
        var emitter = column(200, 2);
        var plane = new ColliderObject();
        plane.config.setShape(ColliderConfig.Shape.Plane);
        plane.transform().localPosition(new Vector3f(0, -3, 0));
        var rig = new Rig(ctx.level(), at(14, 7, 14), emitter, plane);

        rig.tick(40);
        // 40 steps of 0.05 raise the plane two blocks, from local -3 to -1, that is from world
        // y(4) to y(6). The looser 1e-2 tolerance allows for the move on the last tick.
        for (int i = 1; i <= 40; i++) {
            plane.transform().localPosition(new Vector3f(0, -3 + i * 0.05f, 0));
            rig.tick(1);
        }
        var particles = alive(emitter);
        var height = y(6) + HALF;
        ctx.check("all 200 rode the plane up to its new height",
                particles.size() == 200 && spread(particles, height) < 1.0e-2, height, describe(particles));
        rig.remove();
    }

    /// Local particles resting on a plane of the same effect: when the effect rises, both move
    /// together and the particles stay on the plane.
    private static void ridingPlane(TestContext ctx) {
        var emitter = column(200, 2);
        // In Local space the particles are simulated relative to the effect, so moving the root
        // moves them together with the plane that belongs to the same effect.
        emitter.config.setSimulationSpace(ParticleConfig.Space.Local);
        var plane = new ColliderObject();
        plane.config.setShape(ColliderConfig.Shape.Plane);
        plane.transform().localPosition(new Vector3f(0, -3, 0));
        var rig = new Rig(ctx.level(), at(22, 7, 6), emitter, plane);

        rig.tick(40);
        for (int i = 1; i <= 20; i++) {
            // 20 steps of 0.1 raise the root from y 7 to 9. The plane stays at local -3, so it
            // ends at world y(6).
            rig.runtime.root.updatePos(at(22, 7 + i * 0.1, 6));
            rig.tick(1);
        }
        // Two ticks with no movement let the particles settle before they are read.
        rig.tick(2);
        var particles = alive(emitter);
        var height = y(6) + HALF;
        ctx.check("all 200 still rest on the plane, not flung off it",
                particles.size() == 200 && spread(particles, height) < 1.0e-2, height, describe(particles));
        rig.remove();
    }

    /// A 2x1x2 box turned 45 degrees about y, so nothing on it is axis-aligned: particles rest only
    /// on its top face or fall past it to the ground, and none of them is ever inside it.
    private static void boxCollider(TestContext ctx) {
        var emitter = column(400, 4);
        var box = new ColliderObject();
        box.config.setShape(ColliderConfig.Shape.Box);
        box.config.setSize(new Vector3f(2, 1, 2));
        box.transform().localPosition(new Vector3f(0, -4.5f, 0));
        // The 45 degree turn about Y keeps every side face off the axes, so a collider that
        // assumed axis-aligned boxes would let particles into the corners.
        box.transform().localRotation(new Quaternionf().rotationY((float) Math.toRadians(45)));
        var rig = new Rig(ctx.level(), at(6, 7, 14), emitter, box);

        rig.tick(100);
        var particles = alive(emitter);
        // The box sits at local -4.5 under a root at y 7, so its center is at 2.5. With a half
        // height of 0.5 its top face is at y(3).
        var center = at(6, 2.5, 14);
        // The opposite turn takes each particle into the box's own frame, where its half extents
        // are 1, 0.5 and 1.
        var turn = new Quaternionf().rotationY((float) Math.toRadians(-45));
        var entered = 0;
        var onTop = 0;
        var onGround = 0;
        for (var p : particles) {
            var pos = p.getWorldPos(1);
            var local = turn.transform(new Vector3f(pos).sub(center));
            // distance from the box's extents: 0 once the particle is inside
            double dx = Math.max(Math.abs(local.x) - 1, 0);
            double dy = Math.max(Math.abs(local.y) - 0.5, 0);
            double dz = Math.max(Math.abs(local.z) - 1, 0);
            // This is the distance from the particle's center to the box. A particle resting on a
            // face is HALF away; less than HALF - 0.001 means it overlaps the box.
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) < HALF - 0.001) entered++;
            // Particles are sorted by height: on the top face at y(3) + HALF, or on the ground at
            // y(1) + HALF. Anything else fails the last check.
            if (Math.abs(pos.y - (y(3) + HALF)) < EPS) onTop++;
            else if (Math.abs(pos.y - (y(1) + HALF)) < EPS) onGround++;
        }
        ctx.log("box collider: %d on top, %d on the ground, %d alive".formatted(onTop, onGround, particles.size()));
        ctx.check("no particle is inside the box", entered == 0, 0, entered);
        ctx.check("some rest on its top face", onTop > 50, "> 50", onTop);
        // Every alive particle has to be in one of the two groups, and more than 50 in each, so
        // the box must have split the column.
        ctx.check("the rest went past it to the ground", onTop + onGround == particles.size() && onGround > 50,
                particles.size(), onTop + " + " + onGround);
        rig.remove();
    }

    /// The shared trigger: a sphere of radius 1, 4 below the emitter.
    private static ColliderObject triggerSphere() {
        // The sphere's local position of -4 under emitters at y 8 places its center at world y(4),
        // with radius 1.
        var sphere = new ColliderObject();
        sphere.config.setShape(ColliderConfig.Shape.Sphere);
        sphere.config.setRadius(1);
        // As a trigger, the sphere is expected to report crossings without stopping particles, as
        // triggerSphere checks.
        sphere.config.setTrigger(true);
        sphere.transform().localPosition(new Vector3f(0, -4, 0));
        return sphere;
    }

    /// A falling column crosses a trigger sphere and goes on to the ground: every particle reports
    /// entering it once and leaving it once, and a trigger stops nothing.
    private static void triggerSphere(TestContext ctx) {
        // A width of 0.4 keeps every start point well inside the sphere's radius of 1, so every
        // particle's path crosses it.
        var emitter = column(100, 0.4f);
        var sphere = triggerSphere();
        // Keyed by particle identity. Each int[2] counts entries in slot 0 and exits in slot 1.
        var crossings = new IdentityHashMap<IParticle, int[]>();
        var foreign = new AtomicInteger();
        emitter.addCollisionListener((effect, p, e) -> {
            var type = e.type();
            if (type != CollisionEvent.Type.TRIGGER_ENTER && type != CollisionEvent.Type.TRIGGER_EXIT) return;
            // every crossing must name the sphere, as a collider
            if (e.target() != sphere || e.kind() != 3) foreign.incrementAndGet();
            // The pair is created on a particle's first crossing, so particles that never crossed
            // have no entry, and the size check catches that.
            crossings.computeIfAbsent(p, k -> new int[2])[type == CollisionEvent.Type.TRIGGER_ENTER ? 0 : 1]++;
        });
        var rig = new Rig(ctx.level(), at(6, 8, 22), emitter, sphere);

        rig.tick(80);
        var particles = alive(emitter);
        int once = 0;
        for (var c : crossings.values()) {
            // Only particles with exactly one entry and one exit count. A second crossing of
            // either kind keeps a particle out of this tally.
            if (c[0] == 1 && c[1] == 1) once++;
        }
        ctx.check("all 100 fell through it to the ground",
                particles.size() == 100 && spread(particles, y(1) + HALF) < EPS, y(1) + HALF, describe(particles));
        ctx.check("each entered it once and left it once", once == 100 && crossings.size() == 100,
                100, once + " of " + crossings.size());
        ctx.check("every event names the sphere", foreign.get() == 0, 0, foreign.get());
        rig.remove();
    }

    /// Born inside a trigger: each particle reports entering it, then leaving it as it falls out.
    private static void triggerBornInside(TestContext ctx) {
        var emitter = column(100, 0.4f);
        var sphere = triggerSphere();
        // Placed at the root itself, the sphere contains the whole column from birth, so every
        // particle starts inside the trigger.
        sphere.transform().localPosition(new Vector3f(0, 0, 0)); // the column's own height
        var enters = new AtomicInteger();
        var exits = new AtomicInteger();
        emitter.addCollisionListener((effect, p, e) -> {
            if (e.type() == CollisionEvent.Type.TRIGGER_ENTER) enters.incrementAndGet();
            if (e.type() == CollisionEvent.Type.TRIGGER_EXIT) exits.incrementAndGet();
        });
        var rig = new Rig(ctx.level(), at(10, 8, 22), emitter, sphere);

        rig.tick(80);
        // An entry and an exit are expected for each of the 100 particles even though none of them
        // ever crossed the sphere's surface from outside.
        ctx.check("each entered once and left once", enters.get() == 100 && exits.get() == 100,
                "100 / 100", enters.get() + " / " + exits.get());
        rig.remove();
    }

    /// KillOnTriggerEnter: no particle gets past the sphere, and each reports entering it, then dying.
    private static void triggerKill(TestContext ctx) {
        var emitter = column(100, 0.4f);
        // With this flag, entering a trigger kills the particle. The check expects that to be
        // reported as a DEATH event after the TRIGGER_ENTER.
        emitter.config.physics.collision.setKillOnTriggerEnter(true);
        var sphere = triggerSphere();
        var enters = new AtomicInteger();
        var deaths = new AtomicInteger();
        emitter.addCollisionListener((effect, p, e) -> {
            if (e.type() == CollisionEvent.Type.TRIGGER_ENTER) enters.incrementAndGet();
            if (e.type() == CollisionEvent.Type.DEATH) deaths.incrementAndGet();
        });
        var rig = new Rig(ctx.level(), at(6, 8, 22), emitter, sphere);

        rig.tick(80);
        // alive only lists living TileParticles, so 0 means every particle was killed before it
        // reached the ground.
        int alive = alive(emitter).size();
        ctx.check("no particle got past it", alive == 0, 0, alive);
        ctx.check("each reported entering, then dying", enters.get() == 100 && deaths.get() == 100,
                "100 / 100", enters.get() + " / " + deaths.get());
        rig.remove();
    }

    // ---- entities ---------------------------------------------------------------------------------------------

    /// Entity collision on: particles land on the armor stand's head, one impact each.
    private static void entitySolid(TestContext ctx) {
        var stand = stand(ctx);
        // Every stand step depends on the client finding the stand near (20,1,22), so a missing
        // stand is reported before any emitter is built.
        ctx.require("the armor stand is on the client", stand != null);

        // A width of 0.2 keeps the whole column within the stand's footprint, so every particle
        // lands on the stand rather than beside it.
        var emitter = column(100, 0.2f);
        emitter.config.physics.collision.setEntities(true);
        var hits = new AtomicInteger();
        emitter.addCollisionListener((effect, p, e) -> {
            // Kind 2 is the entity kind, the same value surfaceFilter uses for an entity event.
            // Both the kind and the target are checked, so a block hit never counts.
            if (e.type() == CollisionEvent.Type.IMPACT && e.kind() == 2
                    && e.target() == stand) hits.incrementAndGet();
        });
        // The column starts at (20.5, 6, 22.5), right above the stand, which was snapped to (20.5,
        // 1, 22.5).
        var rig = new Rig(ctx.level(), at(20.5, 6, 22.5), emitter);

        rig.tick(80);
        var particles = alive(emitter);
        // The expected rest height is read from the client's own bounding box, so the check
        // follows whatever height that box has.
        double head = stand.getBoundingBox().maxY + HALF;
        ctx.check("all 100 rest on its head", particles.size() == 100 && spread(particles, head) < EPS,
                head, describe(particles));
        ctx.check("each landing was one impact on the stand", hits.get() == 100, 100, hits.get());
        rig.remove();
    }

    /// An entity as a trigger: they fall through it, each reporting one entry and no exit, and reach
    /// the ground beneath.
    private static void entityTrigger(TestContext ctx) {
        var stand = stand(ctx);
        ctx.require("the armor stand is on the client", stand != null);

        var emitter = column(100, 0.2f);
        var collision = emitter.config.physics.collision;
        collision.setEntities(true);
        // With the Trigger response, the stand is expected to report an entry without stopping the
        // particles, so they go on to the ground.
        collision.filters.setEntityResponse(CollisionSetting.EntityResponse.Trigger);
        var enters = new AtomicInteger();
        var exits = new AtomicInteger();
        emitter.addCollisionListener((effect, p, e) -> {
            // Events whose target is not the stand, such as the ground impacts, are ignored here.
            if (e.target() != stand) return;
            if (e.type() == CollisionEvent.Type.TRIGGER_ENTER) enters.incrementAndGet();
            if (e.type() == CollisionEvent.Type.TRIGGER_EXIT) exits.incrementAndGet();
        });
        var rig = new Rig(ctx.level(), at(20.5, 6, 22.5), emitter);

        rig.tick(80);
        var particles = alive(emitter);
        ctx.check("all 100 fell through it to the ground",
                particles.size() == 100 && spread(particles, y(1) + HALF) < EPS, y(1) + HALF, describe(particles));
        // One entry and no exit is the expected pattern for an entity trigger, unlike the collider
        // sphere in triggerSphere, which reports both.
        ctx.check("each entered it once and none left", enters.get() == 100 && exits.get() == 0,
                "100 / 0", enters.get() + " / " + exits.get());
        rig.remove();
    }

    // ---- surfaces and block filters ---------------------------------------------------------------------------

    /// Water surfaces: with fluids on particles float on the water's surface, with fluids off they
    /// sink to its floor; under the surface of deep water they sink, and from above they float on it.
    private static void fluidSurface(TestContext ctx) {
        // Both runs drop 200 particles on a 3 by 3 square from the same spot. The only difference
        // is the fluids flag.
        var floating = settle(ctx, at(36, 5, 49.5), 200, 3, c -> c.setFluids(true));
        var sunk = settle(ctx, at(36, 5, 49.5), 200, 3, c -> c.setFluids(false));

        // 8/9 is the height of a water source's surface within its block. A floating particle's
        // center therefore rests at y(0) + 8/9 + 0.1, about y(0.989).
        var surface = y(0) + 8 / 9.0;
        ctx.check("with fluids on they float on the water", floating.size() == 200
                        && spread(floating, surface + HALF) < EPS,
                surface + HALF, describe(floating));
        // With fluids off the water is ignored, so they rest on the floor of the water at y(0).
        ctx.check("with fluids off they sink to the bottom", sunk.size() == 200
                        && spread(sunk, y(0) + HALF) < EPS,
                y(0) + HALF, describe(sunk));

        // starting under the surface of the deep water
        var underwater = settle(ctx, at(6, -0.3, 49), 100, 2, c -> c.setFluids(true));
        // deepTop is the surface height of the lower of the two water blocks. It is only printed
        // in the last check, to tell a stop on that lower layer apart from the expected stop on
        // the top layer.
        var deepTop = y(-1) + 8 / 9.0;
        ctx.check("under the surface they sink to the floor of deep water",
                underwater.size() == 100 && spread(underwater, y(-1) + HALF) < EPS,
                y(-1) + HALF, describe(underwater));

        // and coming from above, they stop on its top
        var onDeep = settle(ctx, at(6, 4, 49), 100, 2, c -> c.setFluids(true));
        // Dropped from y 4 into the same pool, they have to stop on the upper water block at y(0)
        // + 8/9, not inside the pool.
        ctx.check("and from above they float on its top",
                onDeep.size() == 100 && spread(onDeep, y(0) + 8 / 9.0 + HALF) < EPS,
                y(0) + 8 / 9.0 + HALF, describe(onDeep) + " (a layer surface would be " + (deepTop + HALF) + ")");
    }

    /// Block lists: excepting stone lets them fall past the stone platform to the grass, only stone
    /// holds them on it; tags work in the lists, and a blank entry restricts nothing.
    private static void blockFilter(TestContext ctx) {
        // With stone excepted, the platform's stone is not collided with, so particles dropped
        // from y 14 end up on the grass at y(1).
        var except = settle(ctx, at(36, 14, 12), 200, 4, c -> c.filters.getExceptBlocks().add("minecraft:stone"));
        // With only stone listed, the platform is the first block that counts, so they stop on its
        // top at y(10).
        var only = settle(ctx, at(36, 14, 12), 200, 4, c -> c.filters.getOnlyBlocks().add("minecraft:stone"));
        ctx.check("all blocks but stone: through the stone platform, onto the grass",
                except.size() == 200 && spread(except, y(1) + HALF) < EPS, y(1) + HALF, describe(except));
        ctx.check("stone only: on the platform",
                only.size() == 200 && spread(only, y(10) + HALF) < EPS, y(10) + HALF, describe(only));

        // Entries starting with # name block tags. Listing grass as well keeps the ground solid,
        // so they stop on the slabs at y(1.5).
        var slabs = settle(ctx, at(20, 4, 35.5), 100, 2, c ->
                c.filters.getOnlyBlocks().addAll(List.of("#minecraft:slabs", "minecraft:grass_block")));
        // Adding stone slabs to the except list on top of the same only list makes them fall
        // through the slabs to the grass.
        var notStoneSlabs = settle(ctx, at(20, 4, 35.5), 100, 2, c -> {
            c.filters.getOnlyBlocks().addAll(List.of("#minecraft:slabs", "minecraft:grass_block"));
            // except takes precedence over only
            c.filters.getExceptBlocks().add("minecraft:stone_slab");
        });
        ctx.check("only slabs and grass: on the slabs",
                slabs.size() == 100 && spread(slabs, y(1.5) + HALF) < EPS, y(1.5) + HALF, describe(slabs));
        ctx.check("only slabs and grass, except stone slabs: through them onto the grass",
                notStoneSlabs.size() == 100 && spread(notStoneSlabs, y(1) + HALF) < EPS,
                y(1) + HALF, describe(notStoneSlabs));

        // what the editor's add button leaves behind
        var blank = settle(ctx, at(36, 14, 12), 200, 4, c -> c.filters.getOnlyBlocks().add(""));
        // An empty string entry must act like an empty list, so the result must match plain
        // collision: on the platform at y(10).
        ctx.check("a blank entry, as the editor's add button leaves, restricts nothing",
                blank.size() == 200 && spread(blank, y(10) + HALF) < EPS, y(10) + HALF, describe(blank));
    }

    /// A stone in the world's topmost section stops a ray like any other block.
    private static void topSection(TestContext ctx) {
        var top = TOP.get();
        // The Contact is filled in by the raycast, and its py holds the hit's y afterwards.
        var contact = new Contact();
        double x = top.getX() + 0.5;
        double z = top.getZ() + 0.5;
        // from above it down to below it
        var hit = CollisionQuery.get().raycast(CollisionWorld.of(ctx.level()),
                x, top.getY() + 3.5, z, x, top.getY() - 2, z,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, contact);
        // The ray runs from 3.5 above the stone to 2 below it. A hit, as this check reads a return
        // of 1, must stop on the stone's top face at top.y + 1 within 1e-4.
        ctx.check("a ray down onto it stops on its top", hit == 1
                        && Math.abs(contact.py - (top.getY() + 1)) < 1e-4,
                top.getY() + 1, hit == 1 ? contact.py : "no hit");
    }

    /// Drops a column with the given collision setup for 100 ticks and returns the particles still
    /// alive.
    private static List<TileParticle> settle(TestContext ctx, Vector3f at, int count, float width,
                                             Consumer<CollisionSetting> setup) {
        // Each call builds a fresh column and rig, so the setup consumer affects only this run's
        // collision settings.
        var emitter = column(count, width);
        setup.accept(emitter.config.physics.collision);
        var rig = new Rig(ctx.level(), at, emitter);
        // 100 ticks let every particle fall and settle. The list is collected before the rig is
        // removed, and callers read positions from it afterwards.
        rig.tick(100);
        var particles = alive(emitter);
        rig.remove();
        return particles;
    }

    // ---- ground snap ------------------------------------------------------------------------------------------

    /// A flat sheet snapped down over stairs, slabs and a wall top: each particle must sit on the
    /// collision surface vanilla's clip finds below it.
    private static void groundSnap(TestContext ctx) {
        var level = ctx.level();
        // A 30 by 10 sheet of 400 particles with no speed and no physics. One tick places them,
        // and nothing moves them after that.
        var emitter = sheet(400, 30, 10);
        // Ground snap moves each particle, as it is emitted, onto the surface found below it. The
        // checks expect it exactly on that surface, with no HALF added.
        emitter.config.shape.getGroundSnap().setEnable(true);
        var rig = new Rig(level, at(19, 6, 34), emitter);
        rig.tick(1);

        var particles = alive(emitter);
        int wrong = 0;
        double worst = 0;
        var heights = new TreeSet<Double>();
        for (var p : particles) {
            var pos = p.getWorldPos(1);
            // For each particle, vanilla's clip is cast straight down from y(7.5) to y(-1) at the
            // particle's x and z. A MISS counts as infinite error, so a particle with nothing
            // beneath it fails.
            var hit = level.clip(new ClipContext(new Vec3(pos.x, y(7.5), pos.z), new Vec3(pos.x, y(-1), pos.z),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            var error = hit.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : Math.abs(pos.y - hit.getLocation().y);
            worst = Math.max(worst, error);
            if (error > 1.0e-4) wrong++;
            // Heights are rounded to eighths above y(0). For example, a particle at y(1.5) gives
            // round(12.0)/8 = 1.5.
            heights.add(Math.round((pos.y - y(0)) * 8) / 8.0);
        }
        ctx.log("ground snap heights above the ground block: " + heights);
        ctx.check("all 400 were placed", particles.size() == 400, 400, particles.size());
        ctx.check("each sits on the collision surface below it", wrong == 0, 0,
                wrong + " (worst " + worst + ")");
        // At least three distinct heights show the sheet really covered several shapes, not only
        // flat ground.
        ctx.check("over stairs, slabs and the wall top", heights.size() >= 3, ">= 3 heights", heights);
        rig.remove();
    }

    /// Snap along the emitter's local -Y: the emitter is turned so its -Y points at the wall's face
    /// at x=24, and the sheet snaps onto that face.
    private static void groundSnapSideways(TestContext ctx) {
        var emitter = sheet(200, 2, 2);
        var snap = emitter.config.shape.getGroundSnap();
        snap.setEnable(true);
        // EmitterDown snaps along the emitter's own -Y instead of the world's down, so turning the
        // emitter turns the snap.
        snap.setDirection(GroundSnapSetting.Direction.EmitterDown);
        // -Y now points along +X, toward the wall
        emitter.transform().localRotation(new Quaternionf().rotationZ((float) Math.PI / 2));
        var rig = new Rig(ctx.level(), at(20, 2.5, 49.5), emitter);
        rig.tick(1);

        var particles = alive(emitter);
        // The wall's face is at x 24. The sheet starts at x 20 and must end flat against that
        // face.
        double wall = ORIGIN.get().getX() + 24;
        double worst = 0;
        // Only x is checked. The sheet's extent in the other two axes is not compared.
        for (var p : particles) worst = Math.max(worst, Math.abs(p.getWorldPos(1).x - wall));
        ctx.check("all 200 sit on the wall face", particles.size() == 200 && worst < 1.0e-4, wall,
                particles.size() + " particles, worst " + worst);
        rig.remove();
    }

    /// Nothing within `maxDistance`: by default the particle is emitted where it came from;
    /// `discardWithoutGround` emits none at all.
    private static void groundSnapMissing(TestContext ctx) {
        // The run without discard keeps every particle at its spawn height, y(20).
        var kept = snapHigh(ctx, false);
        var dropped = snapHigh(ctx, true);
        // Without discard, the checks expect each particle that found no ground to stay at y(20)
        // within 1e-4.
        ctx.check("by default they stay where they spawned", kept.size() == 100
                        && spread(kept, y(20)) < 1.0e-4, y(20), describe(kept));
        ctx.check("with discard on, none is emitted", dropped.isEmpty(), 0, dropped.size());
    }

    /**
     * The sheet sits at y 20 over (6, 6) with a reach of 2, and the checks expect nothing to be
     * found within that reach. The discard flag alone decides whether the particles are kept.
     */
    private static List<TileParticle> snapHigh(TestContext ctx, boolean discard) {
        var emitter = sheet(100, 2, 2);
        var snap = emitter.config.shape.getGroundSnap();
        snap.setEnable(true);
        snap.setMaxDistance(2);
        snap.setDiscardWithoutGround(discard);
        var rig = new Rig(ctx.level(), at(6, 20, 6), emitter);

        rig.tick(1);
        var particles = alive(emitter);
        rig.remove();
        return particles;
    }

    // ---- raycast modes ----------------------------------------------------------------------------------------

    private static final Vector3f[] DIAGONALS = {
            new Vector3f(6, -6, 0), new Vector3f(-6, -6, 0), new Vector3f(0, -6, 6),
            new Vector3f(0, -6, -6), new Vector3f(6, -6, 6), new Vector3f(-6, -6, -6)
    };

    /// BLOCKS has to end where vanilla's clip with `CollisionContext.empty()` ends, for every block
    /// and fluid mode, on random rays and on diagonals from a grid of cells; and OUTLINE and VISUAL
    /// beams have to stop on blocks with no collision shape.
    private static void beamBlocks(TestContext ctx) {
        var level = ctx.level();
        // Seed 7 fixes the random rays, so every run tests the same rays and a reported mismatch
        // can be reproduced.
        var rand = RandomSource.create(7);
        int rays = 0;
        int hits = 0;
        int mismatches = 0;
        String first = null;

        // 3 block modes times 3 fluid modes gives 9 combinations. Each gets its own beam and rig,
        // so no setting carries over from one combination to the next.
        for (var block : new ClipContext.Block[]{ClipContext.Block.COLLIDER, ClipContext.Block.OUTLINE, ClipContext.Block.VISUAL}) {
            for (var fluid : new ClipContext.Fluid[]{ClipContext.Fluid.NONE, ClipContext.Fluid.SOURCE_ONLY, ClipContext.Fluid.ANY}) {
                var beam = new BeamEmitter();
                var config = beam.getConfig();
                config.setRaycast(BeamConfig.RaycastMode.BLOCKS);
                config.setRaycastBlockMode(block);
                config.setRaycastFluidMode(fluid);
                var rig = new Rig(level, at(0, 0, 0), beam);
                // A single particle serves every ray. The end is set on the config before each
                // getRealEnd call, and that call gives the beam's end after the raycast.
                var particle = new BeamParticle(beam, config);

                for (int i = 0; i < 300; i++) {
                    // Start points lie in x 4..44, y 4..8 and z 28..52 from the origin, over the
                    // site's blocks and the pool.
                    var from = at(4 + rand.nextDouble() * 40, 4 + rand.nextDouble() * 4,
                            28 + rand.nextDouble() * 24);
                    // The y component is between -0.3 and -1.3 before normalizing, so every ray
                    // points downward. Each ray is 12 blocks long.
                    var dir = new Vector3f((float) (rand.nextDouble() * 2 - 1), (float) -(0.3 + rand.nextDouble()),
                            (float) (rand.nextDouble() * 2 - 1)).normalize(12);
                    config.getEnd().set(dir);
                    var end = particle.getRealEnd(from);

                    // The expected end is vanilla's hit point, or the ray's full end when vanilla
                    // misses.
                    var to = new Vec3(from.x + dir.x, from.y + dir.y, from.z + dir.z);
                    var hit = level.clip(new ClipContext(new Vec3(from), to, block, fluid, CollisionContext.empty()));
                    var expected = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
                    rays++;
                    if (hit.getType() != HitResult.Type.MISS) hits++;
                    // The allowed error grows with the coordinate, so large world positions are
                    // not failed for float rounding.
                    if (distance(end, expected) > tolerance(expected)) {
                        mismatches++;
                        // Only the first mismatch is kept, to be printed in the final check. The
                        // rest are only counted.
                        if (first == null) {
                            first = "%s/%s from %s dir %s: got %s, vanilla %s".formatted(block, fluid, from, dir, end, expected);
                        }
                    }
                }
                // then along diagonals from the middle of each cell of a grid
                for (int x = 4; x < 44; x += 4) {
                    // The grid has 10 x values times 6 z values times 6 diagonals, which is 360
                    // rays. With the 300 random ones that makes 660 rays per combination and 5940
                    // in all.
                    for (int z = 28; z < 52; z += 4) {
                        for (var dir : DIAGONALS) {
                            var from = at(x + 0.5, 4.5, z + 0.5);
                            config.getEnd().set(dir);
                            var end = particle.getRealEnd(from);
                            var to = new Vec3(from.x + dir.x, from.y + dir.y, from.z + dir.z);
                            var hit = level.clip(new ClipContext(new Vec3(from), to, block, fluid, CollisionContext.empty()));
                            var expected = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
                            rays++;
                            if (hit.getType() != HitResult.Type.MISS) hits++;
                            if (distance(end, expected) > tolerance(expected)) {
                                mismatches++;
                                if (first == null) {
                                    first = "%s/%s from %s dir %s: got %s, vanilla %s".formatted(block, fluid, from, dir, end, expected);
                                }
                            }
                        }
                    }
                }
                rig.remove();
            }
        }
        ctx.log("beam rays: %d, %d hit something".formatted(rays, hits));
        // straight down onto the torch (OUTLINE) and the snow layer (VISUAL)
        var down = new Vector3f(0, -4, 0);
        for (var block : new ClipContext.Block[]{ClipContext.Block.OUTLINE, ClipContext.Block.VISUAL}) {
            // OUTLINE is cast over the torch and VISUAL over the snow layer. Each one is 0.5
            // inside its block, so it comes straight down on the middle.
            var from = block == ClipContext.Block.OUTLINE ? at(30.5, 22, 30.5) : at(32.5, 22, 30.5);
            var beam = new BeamEmitter();
            var config = beam.getConfig();
            config.setRaycast(BeamConfig.RaycastMode.BLOCKS);
            config.setRaycastBlockMode(block);
            config.getEnd().set(down);
            var rig = new Rig(level, at(0, 0, 0), beam);
            var end = new BeamParticle(beam, config).getRealEnd(from);
            // The reference ray uses Fluid.NONE, as the beam's fluid mode is left at its default
            // here.
            var hit = level.clip(new ClipContext(new Vec3(from), new Vec3(from).add(0, -4, 0), block, ClipContext.Fluid.NONE, CollisionContext.empty()));
            var expected = hit.getType() == HitResult.Type.MISS ? new Vec3(from).add(0, -4, 0) : hit.getLocation();
            // The check requires vanilla to hit, so a beam that ends at full length cannot pass
            // just because vanilla missed too.
            ctx.check(block + " beams stop on a torch or snow in a section with no collision shapes",
                    hit.getType() != HitResult.Type.MISS && distance(end, expected) < 1.0e-4,
                    expected, end);
            rig.remove();
        }
        ctx.check("every beam ends where vanilla's clip ends", mismatches == 0, 0,
                mismatches + (first == null ? "" : ", first: " + first));
        // More than half the rays must hit something, so the comparison is not met trivially by
        // rays that only cross air.
        ctx.check("most of them hit something", hits > rays / 2, "> " + rays / 2, hits);
    }

    /// ENTITIES stops a beam on the stand's box inflated by the beam's width; BLOCKS stops it on the
    /// stone; both together stop it on whichever comes first.
    private static void beamEntities(TestContext ctx) {
        var stand = stand(ctx);
        ctx.require("the armor stand is on the client", stand != null);
        // The same width goes to the beam in beamCheck and into inflating the stand's box, so the
        // expected hit is where the edge of a beam this wide meets the stand.
        float w = 0.2f;
        var box = stand.getBoundingBox().inflate(w);
        // An 18 block beam along +X from x 12 reaches x 30, past the stone at 17 and the stand at
        // 20.5.
        var right = new Vector3f(18, 0, 0);

        // across the stand's height and past its head
        var low = at(12, 1.5, 22.5);
        var high = at(12, 2.5, 22.5);
        // and three blocks to the side, clear of the stand
        var beside = at(12, 1.5, 25.5);

        // AABB.clip gives the point where each segment enters the inflated box. That point is the
        // expected end for the beams that stop on the stand.
        var hl = box.clip(new Vec3(low), new Vec3(low).add(18, 0, 0)).orElse(null);
        var hh = box.clip(new Vec3(high), new Vec3(high).add(18, 0, 0)).orElse(null);
        // If either segment missed, the stand checks would be meaningless, so the step stops here.
        ctx.require("the stand is in the way of both beams", hl != null && hh != null);

        // the stone cell sits between the beam and the stand, at its own height; with both modes
        // the nearer of the two hits wins
        var stone = new Vec3(ORIGIN.get().getX() + 17, low.y, low.z);
        // ENTITIES ignores blocks, so the low beam passes the stone at x 17 and ends on the stand.
        beamCheck(ctx, "entities only: through the stone, onto the stand", BeamConfig.RaycastMode.ENTITIES, low, right, w, hl);
        // The stone block spans y 1..2 and the low beam runs at y 1.5, so a BLOCKS beam ends on
        // its face at x 17.
        beamCheck(ctx, "blocks only: the stone", BeamConfig.RaycastMode.BLOCKS, low, right, w, stone);
        beamCheck(ctx, "both: the stone comes first", BeamConfig.RaycastMode.BLOCKS_AND_ENTITIES, low, right, w, stone);
        // At y 2.5 the beam passes over the stone, which ends at y 2, so the stand is the nearer
        // hit.
        beamCheck(ctx, "both, above the stone: the stand", BeamConfig.RaycastMode.BLOCKS_AND_ENTITIES, high, right, w, hh);
        // beside the stand nothing stops the beam
        beamCheck(ctx, "entities only, beside the stand: full length", BeamConfig.RaycastMode.ENTITIES, beside, right, w,
                new Vec3(beside).add(18, 0, 0));
    }

    /**
     * Builds one beam with the given mode and width, aims it along dir from from, and compares its
     * end with expected using the axis-wise distance and EPS.
     */
    private static void beamCheck(TestContext ctx, String label, BeamConfig.RaycastMode mode,
                                  Vector3f from, Vector3f dir, float width, Vec3 expected) {
        var beam = new BeamEmitter();
        var config = beam.getConfig();
        config.setRaycast(mode);
        config.setWidth(NumberFunction.constant(width));
        config.getEnd().set(dir);
        var rig = new Rig(ctx.level(), at(0, 0, 0), beam);
        // getRealEnd is called once, right after the rig is built and before any tick, with the
        // start point passed in.
        var end = new BeamParticle(beam, config).getRealEnd(from);
        ctx.check(label, distance(end, expected) < EPS, expected, end);
        rig.remove();
    }

    // ---- Ara trail --------------------------------------------------------------------------------------------

    /// An Ara trail dragged along above the ground and falling under gravity, with block collision
    /// on and off: with it on the points come to rest on the ground, with it off they fall through.
    private static void araTrail(TestContext ctx) {
        // The two trails differ only in block collision. Both run at height 1.6 with radius 0.05.
        var collide = trailPoints(ctx, true, 1.6, 0.05f);
        var free = trailPoints(ctx, false, 1.6, 0.05f);

        // a point of radius 0.05 rests with its center that far above the ground
        var rest = y(1) + 0.05;

        // Lowest and resting are read only from the trail with collision.
        double lowest = Double.POSITIVE_INFINITY;
        int resting = 0;
        for (var p : collide) {
            lowest = Math.min(lowest, p.y);
            // A point counts as resting within 1e-2 of y(1) + 0.05, the height where a point of
            // radius 0.05 sits on the ground.
            if (Math.abs(p.y - rest) < 1.0e-2) resting++;
        }
        // An empty list gives NaN. Every comparison with NaN is false, so the check fails.
        double sunk = free.stream().mapToDouble(p -> p.y).min().orElse(Double.NaN);
        ctx.log("trail: %d points, %d resting, lowest %.4f; without collision lowest %.4f"
                .formatted(collide.size(), resting, lowest, sunk));
        // More than 20 points are required so that an almost empty trail cannot pass. No point may
        // be more than 1e-3 below the rest height.
        ctx.check("with ground collision no point is below the ground",
                collide.size() > 20 && lowest > rest - 1.0e-3, "> " + (rest - 1.0e-3), lowest);
        ctx.check("and they came to lie on it", resting >= collide.size() * 0.9,
                ">= 90% of " + collide.size(), resting);
        // Without collision the lowest point must be over half a block below the ground's top,
        // proving the points really fell.
        ctx.check("without it they fall through", sunk < y(1) - 0.5, "< " + (y(1) - 0.5), sunk);

        // radius 1 at height 1.3: the points start inside the ground and must be pushed out onto it
        var thick = trailPoints(ctx, true, 1.3, 1.0f);
        // With radius 1 at height 1.3, each point starts 0.7 into the ground. Pushed out, it rests
        // with its center at y(2), which thickResting checks within 1e-2.
        double thickLowest = thick.stream().mapToDouble(p -> p.y).min().orElse(Double.NaN);
        long thickResting = thick.stream().filter(p -> Math.abs(p.y - (y(1) + 1)) < 1.0e-2).count();
        ctx.check("points thicker than the ground they start in are pushed out onto it",
                thick.size() > 20 && thickLowest > y(1) + 1 - 1.0e-3 && thickResting >= thick.size() * 0.9,
                "on " + (y(1) + 1), "lowest " + thickLowest + ", " + thickResting + " of " + thick.size() + " resting");
    }

    /// Drags an Ara trail over the ground with the given collision setting and radius, lets it
    /// settle, and returns its points.
    private static List<Vector3f> trailPoints(TestContext ctx, boolean collide, double height, float radius) {
        var trail = new AraTrailEmitter();
        var config = trail.config;
        // Not looping, with a very long duration, so the trail keeps running for all of the ticks
        // below.
        config.setLooping(false);
        config.setDuration(100000);
        config.time = 10;
        var physics = config.physicsSetting;
        physics.setEnable(true);
        // Gravity of -20 pulls the points down fast enough that they reach the ground, or fall
        // through it, within the 60 ticks.
        physics.gravity.set(0, -20, 0);
        physics.collideWithBlocks = collide;
        physics.collisionRadius = radius;

        var rig = new Rig(ctx.level(), at(4, height, 8), trail);
        // Moving the root 0.2 per tick for 40 ticks drags the trail from x 4 to 11.8, laying down
        // points along the way.
        for (int i = 0; i < 40; i++) {
            rig.runtime.root.updatePos(at(4 + i * 0.2, height, 8));
            rig.tick(1);
        }
        rig.tick(20); // let the points settle

        var points = new ArrayList<Vector3f>();
        try {
            // trailParticle is private to AraTrailEmitter, so it is read by reflection.
            var field = AraTrailEmitter.class.getDeclaredField("trailParticle");
            field.setAccessible(true);
            var particle = (AraTrailParticle) field.get(trail);
            var all = particle.getPoints();
            // The loop stops before the last point, so that point is never checked.
            for (int i = 0; i < all.size() - 1; i++) {
                var pos = all.get(i).position;
                points.add(new Vector3f(pos));
            }
        } catch (ReflectiveOperationException e) {
            // A failed read is reported as a failed check, and the empty list that is returned
            // fails the callers' size checks as well.
            ctx.check("the trail's points are readable", false, "readable", e.toString());
        }
        rig.remove();
        return points;
    }

    // ---- local space ------------------------------------------------------------------------------------------

    /// Local-space particles whose emitter is dragged down into the ground must stay out of it,
    /// held on its surface.
    private static void localDrag(TestContext ctx) {
        var level = ctx.level();
        // 300 particles on a 1.5 by 1.5 square. With no speed and no gravity, only the emitter's
        // movement moves them.
        var emitter = column(300, 1.5f);
        var config = emitter.config;
        config.setSimulationSpace(ParticleConfig.Space.Local);
        // no speed and no gravity: only the emitter's movement moves them
        config.setStartSpeed(NumberFunction.constant(0));
        config.physics.setGravity(NumberFunction.constant(0));

        var rig = new Rig(level, at(14, 3, 6), emitter);
        // drag the emitter 3 blocks down, into the ground
        for (int i = 0; i <= 30; i++) {
            // The loop runs i from 0 to 30, 31 updates that move the root from y 3 down to y 0, a
            // block below the ground's top at y(1).
            rig.runtime.root.updatePos(at(14, 3 - i * 0.1, 6));
            rig.tick(1);
        }
        // Ten ticks with the emitter held still let the particles settle before they are read.
        rig.tick(10);

        var particles = alive(emitter);
        int inside = 0;
        for (var p : particles) {
            var pos = p.getWorldPos(1);
            // Each particle's own box is shrunk by 1e-2, so a particle resting on the ground is
            // not counted as inside it.
            var box = new AABB(pos.x - HALF, pos.y - HALF, pos.z - HALF,
                    pos.x + HALF, pos.y + HALF, pos.z + HALF).deflate(1.0e-2);
            // noCollision with a null entity tests the box against the blocks' collision shapes.
            if (!level.noCollision(null, box)) inside++;
        }
        ctx.check("all 300 survive", particles.size() == 300, 300, particles.size());
        ctx.check("none was dragged into the ground", inside == 0, 0, inside);
        ctx.check("they are held on its surface", spread(particles, y(1) + HALF) < EPS,
                y(1) + HALF, describe(particles));
        rig.remove();
    }

    // ---- stick ------------------------------------------------------------------------------------------------

    /// Flung at a wall: with `stick` they hang on its face where they hit it, without it they end on
    /// the ground.
    private static void stickToWall(TestContext ctx) {
        // Both runs fire the same column at the wall. Only the stick flag differs.
        var stuck = flingAtWall(ctx, true);
        var loose = flingAtWall(ctx, false);

        // half a particle off the wall's face at x=24
        double facePlane = ORIGIN.get().getX() + 24 - HALF;
        double worstX = 0;
        double lowest = Double.POSITIVE_INFINITY;
        for (var p : stuck) {
            var pos = p.getWorldPos(1);
            // The worst distance from the plane half a particle off the wall's face, 23.9 from the
            // origin.
            worstX = Math.max(worstX, Math.abs(pos.x - facePlane));
            lowest = Math.min(lowest, pos.y);
        }
        ctx.check("all 100 hang on the wall face", stuck.size() == 100 && worstX < 1.0e-3,
                facePlane, "worst " + worstX);
        // The lowest particle must stay above y(1.5), so a particle that stuck and then slid down
        // would fail the check.
        ctx.check("where they hit it, not slid down", lowest > y(1.5), "> " + y(1.5), lowest);
        ctx.check("without sticking they end on the ground",
                loose.size() == 100 && spread(loose, y(1) + HALF) < EPS, y(1) + HALF, describe(loose));
    }

    private static List<TileParticle> flingAtWall(TestContext ctx, boolean stick) {
        // A 1 by 1 column of 100 particles with a start speed of 20.
        var emitter = column(100, 1);
        emitter.config.setStartSpeed(NumberFunction.constant(20));
        emitter.config.physics.collision.response.setStick(stick);
        // turned to fire toward the wall at x=24
        emitter.transform().localRotation(new Quaternionf().rotationZ(-(float) Math.PI / 2));
        // The rig starts at x 20, 4 blocks short of the wall at x 24, and 2.5 up, so the particles
        // hit the wall's face, not the ground.
        var rig = new Rig(ctx.level(), at(20, 2.5, 49), emitter);
        // 60 ticks cover the flight and, without stick, the fall to the ground.
        rig.tick(60);
        var particles = alive(emitter);
        rig.remove();
        return particles;
    }

    /// Stuck to a plane collider: while it holds them they move with it, and once it is gone they fall.
    private static void stickToCollider(TestContext ctx) {
        var emitter = column(100, 2);
        // Stick keeps a particle attached to whatever it first hits. Here that is the plane at
        // world y(4).
        emitter.config.physics.collision.response.setStick(true);

        var plane = new ColliderObject();
        plane.config.setShape(ColliderConfig.Shape.Plane);
        plane.transform().localPosition(new Vector3f(0, -3, 0));

        // The plane belongs to the same rig as the emitter, so moving it by its transform moves a
        // collider the emitter knows.
        var rig = new Rig(ctx.level(), at(30, 7, 12), emitter, plane);
        rig.tick(40);
        // move the plane 2 blocks along +X
        double before = alive(emitter).stream().mapToDouble(p -> p.getWorldPos(1).x).average().orElse(Double.NaN);
        // Twenty steps of 0.1 along +X move the plane 2 blocks, which the check compares with the
        // particles' average x shift.
        for (int i = 1; i <= 20; i++) {
            plane.transform().localPosition(new Vector3f(i * 0.1f, -3, 0));
            rig.tick(1);
        }

        var carried = alive(emitter);
        // The average x of the particles after the move minus before. Stuck particles should move
        // 2 within 1e-3.
        double moved = carried.stream().mapToDouble(p -> p.getWorldPos(1).x).average().orElse(Double.NaN) - before;
        ctx.check("carried 2 blocks along with the plane",
                carried.size() == 100 && Math.abs(moved - 2) < 1.0e-3, 2.0, moved);
        ctx.check("and still on it", spread(carried, y(4) + HALF) < EPS, y(4) + HALF, describe(carried));

        // Only the collider is removed. The emitter keeps ticking, and the stuck particles lose
        // what held them.
        plane.remove();
        // 60 ticks let them fall from y(4) to the ground at y(1).
        rig.tick(60);
        var dropped = alive(emitter);
        ctx.check("with the plane gone they fall to the ground",
                dropped.size() == 100 && spread(dropped, y(1) + HALF) < EPS, y(1) + HALF, describe(dropped));
        rig.remove();
    }

    /// A 4x1x4 slab turned a quarter about z: the particles stuck across its top turn with it and
    /// end on its side face, spread up it as they were spread across the top.
    private static void stickToTurningCollider(TestContext ctx) {
        var emitter = column(100, 2);
        emitter.config.physics.collision.response.setStick(true);

        var slab = new ColliderObject();
        slab.config.setShape(ColliderConfig.Shape.Box);
        // A 4 by 1 by 4 slab at local -3, so its center is at world y 4 and its top face at y 4.5.
        slab.config.setSize(new Vector3f(4, 1, 4));
        slab.transform().localPosition(new Vector3f(0, -3, 0));

        var rig = new Rig(ctx.level(), at(30, 7, 12), emitter, slab);
        rig.tick(40);

        // a quarter turn in 10 steps
        for (int i = 1; i <= 10; i++) {
            // The angle goes up by π/20 per step, reaching π/2, a quarter turn about z, after 10
            // steps.
            slab.transform().localRotation(new Quaternionf().rotationZ((float) (Math.PI / 2 * i / 10)));
            rig.tick(1);
        }
        // the slab's center
        var center = at(30, 4, 12);
        // A quarter turn about z takes the slab's top face to face -X, half a block from the
        // center. A particle on it has its center another HALF out, at center.x - 0.6.
        double top = center.x - 0.5 - HALF;
        var carried = alive(emitter);
        double worst = 0;
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (var p : carried) {
            var pos = p.getWorldPos(1);
            worst = Math.max(worst, Math.abs(pos.x - top));
            low = Math.min(low, pos.y);
            high = Math.max(high, pos.y);
        }
        ctx.check("all 100 turned with it onto its side", carried.size() == 100 && worst < 1.0e-3, top, "worst " + worst);
        // The column was 2 wide across the top, so after the turn the particles should cover more
        // than 1.5 of height, all within ±1 of the center.
        ctx.check("spread up it as they were across the top",
                high - low > 1.5 && low > center.y - 1 - 1.0e-3 && high < center.y + 1 + 1.0e-3,
                (center.y - 1) + ".." + (center.y + 1), low + ".." + high);
        rig.remove();
    }

    // ---- block identity ---------------------------------------------------------------------------------------

    /// Particles stuck to a wall that grow and wobble have to hold on to it when a block change is
    /// reported.
    private static void stuckThroughBlockChanges(TestContext ctx) {
        var emitter = column(100, 1);
        var config = emitter.config;
        // Speed 20 fires them at the wall, as in stickToWall.
        config.setStartSpeed(NumberFunction.constant(20));
        // Lifetime 100 keeps them alive through the 50 ticks here. The size curve is read against
        // that lifetime.
        config.setStartLifetime(NumberFunction.constant(100));
        config.physics.collision.response.setStick(true);
        // growing and wobbling both change the particle's own box
        var rate = new Curve(0, 4, 0, 4, "lifetime", "size",
                new ECBCurves(0, 0.25f, 0.1f, 0.3f, 0.9f, 0.7f, 1, 0.75f));
        // Size over lifetime is given the same curve on all three axes, so the particles grow
        // evenly.
        config.sizeOverLifetime.setEnable(true);
        config.sizeOverLifetime.setSize(new NumberFunction3(rate, rate, rate));
        config.noise.setEnable(true);
        // Position noise of 0.2 moves the particles a little each tick.
        config.noise.setPosition(new NumberFunction3(0.2, 0.2, 0.2));

        // onto the wall, like stickToWall
        emitter.transform().localRotation(new Quaternionf().rotationZ(-(float) Math.PI / 2));
        // Same start and turn as flingAtWall: 4 blocks short of the wall at x 24.
        var rig = new Rig(ctx.level(), at(20, 2.5, 49), emitter);
        rig.tick(40); // they stick to the wall here

        var origin = ORIGIN.get();
        // A block change is reported at (40, 30, 50), a block well away from the wall. The check
        // is that this does not release the stuck particles.
        CollisionWorld.blockChanged(ctx.level(), origin.getX() + 40, origin.getY() + 30, origin.getZ() + 50);

        rig.tick(10);
        var held = alive(emitter);
        double face = origin.getX() + 24;
        // Farthest x distance from the wall's face over all particles. NaN for an empty list fails
        // the check.
        double farthest = held.stream().mapToDouble(p -> Math.abs(p.getWorldPos(1).x - face)).max().orElse(Double.NaN);
        double lowest = held.stream().mapToDouble(p -> p.getWorldPos(1).y).min().orElse(Double.NaN);
        // The wider bound of 0.5 from the face allows for growth and noise, and staying above
        // y(1.5) shows none fell.
        ctx.check("all 100 are still on the wall", held.size() == 100
                        && farthest < 0.5 && lowest > y(1.5),
                "within 0.5 of x " + face + ", above " + y(1.5), held.size() + ": " + farthest + " off, lowest " + lowest);
        rig.remove();
    }

    // ---- ground snap under a ceiling --------------------------------------------------------------------------

    /// Snapping from under the stone platform: the particles land on the ground below it, not in
    /// the platform.
    private static void groundSnapUnderCeiling(TestContext ctx) {
        var emitter = sheet(100, 4, 4);
        emitter.config.shape.getGroundSnap().setEnable(true);
        // The sheet starts at y 8.5, under the platform whose top is at y(10), so a snap must not
        // stop on the platform.
        var rig = new Rig(ctx.level(), at(36, 8.5, 12), emitter);
        rig.tick(1);

        var particles = alive(emitter);
        // Snapped particles are expected exactly on the ground's surface at y(1), with no HALF
        // added, as in groundSnap.
        ctx.check("on the ground below, not in the platform",
                particles.size() == 100 && spread(particles, y(1)) < 1.0e-3, y(1), describe(particles));
        rig.remove();
    }

    // ---- a slowed effect's colliders -------------------------------------------------------------------------

    /// A box collider pushed through a resting column while the effect runs at half rate: every
    /// particle ends ahead of its far face. Depenetration is off, so the pushes are the sweep's.
    private static void slowedSweep(TestContext ctx) {
        var emitter = column(100, 2);
        // With depenetration off, particles overlapping the wall would not be pushed out, so any
        // push must come from the sweep.
        emitter.config.physics.collision.advanced.setDepenetrate(false);

        var wall = new ColliderObject();
        wall.config.setShape(ColliderConfig.Shape.Box);
        wall.config.setSize(new Vector3f(1, 1, 4));
        // starts 4 blocks to the column's -X
        wall.transform().localPosition(new Vector3f(-4, -1.5f, 0));
        // The wall starts at world x 6, y 1.5, spanning y 1..2 and z 16..20. The column rests
        // around x 9..11 on the ground, in the wall's path.
        var rig = new Rig(ctx.level(), at(10, 3, 18), emitter, wall);
        rig.tick(40);
        // At half rate each tick runs half a step for the effect, while the wall still jumps 0.3
        // per tick.
        rig.runtime.setRate(0.5f);
        for (int i = 1; i <= 30; i++) {
            // Thirty steps of 0.3 move the wall 9 blocks, so its center ends at x 15 and its +X
            // face at 15.5.
            wall.transform().localPosition(new Vector3f(-4 + i * 0.3f, -1.5f, 0));
            rig.tick(1);
        }

        var particles = alive(emitter);
        // the wall's +X face after it moved 9 blocks
        double farFace = ORIGIN.get().getX() + 10 - 4 + 9 + 0.5;
        double rearmost = particles.stream().mapToDouble(p -> p.getWorldPos(1).x).min().orElse(Double.NaN);
        // The rearmost particle must be past the far face by its own half extent, 15.6 from the
        // origin, within 1e-3.
        ctx.check("every one was pushed ahead of it", particles.size() == 100
                        && rearmost > farFace + HALF - 1.0e-3,
                "> " + (farFace + HALF - 1.0e-3), rearmost);
        rig.remove();
    }

    // ---- surfaces ----------------------------------------------------------------------------------------------

    /// `accepts` on synthetic events: a Blocks surface with a stone tag takes only the stone hit, a
    /// Fluids surface on death takes only a death in water, and birth ignores the surface.
    private static void surfaceFilter(TestContext ctx) {
        // Kind bytes as the steps use them: 0 for a block hit, 1 for a fluid, 2 for an entity,
        // whose target here is null.
        var onStone = event((byte) 0, Blocks.STONE.defaultBlockState());
        var onDirt = event((byte) 0, Blocks.DIRT.defaultBlockState());
        var onWater = event((byte) 1, Blocks.WATER.defaultBlockState());
        var onEntity = event((byte) 2, null);

        var stone = new SubEmittersSetting.Emitter();
        stone.setEvent(SubEmittersSetting.Event.Collision);
        stone.setSurface(SubEmittersSetting.Surface.Blocks);
        // A tag entry. Stone is expected to match it and dirt not, as the check shows.
        stone.getSurfaceBlocks().add("#minecraft:base_stone_overworld");
        ctx.check("blocks + a stone tag: stone passes, dirt and water do not",
                stone.accepts(onStone) && !stone.accepts(onDirt) && !stone.accepts(onWater) && !stone.accepts(onEntity),
                "true false false false",
                stone.accepts(onStone) + " " + stone.accepts(onDirt) + " " + stone.accepts(onWater) + " " + stone.accepts(onEntity));

        var death = new SubEmittersSetting.Emitter();
        death.setEvent(SubEmittersSetting.Event.Death);
        death.setSurface(SubEmittersSetting.Surface.Fluids);
        // A null event represents a death not caused by a collision, so the Fluids surface must
        // reject it.
        ctx.check("fluids on death: dying in water passes, dying of old age does not",
                death.accepts(onWater) && !death.accepts(null) && !death.accepts(onStone),
                "true false false", death.accepts(onWater) + " " + death.accepts(null) + " " + death.accepts(onStone));

        var birth = new SubEmittersSetting.Emitter();
        birth.setEvent(SubEmittersSetting.Event.Birth);
        birth.setSurface(SubEmittersSetting.Surface.Entities);
        // A Birth sub-emitter is checked with a null event, and the Entities surface is expected
        // not to block it.
        ctx.check("birth ignores the surface", birth.accepts(null), true, birth.accepts(null));
    }

    /**
     * Builds an IMPACT at the zero point with an upward normal. Only kind and target vary between
     * the events built here.
     */
    private static CollisionEvent event(byte kind, @Nullable Object target) {
        return new CollisionEvent(CollisionEvent.Type.IMPACT, new Vector3f(), new Vector3f(0, 1, 0),
                kind, target, 0, 0.5f);
    }

    // ---- owner filter -----------------------------------------------------------------------------------------

    /// An executor owned by the given entity.
    private record OwnedExecutor(Level level, Entity owner) implements IEffectExecutor {
        @Override
        public Level getLevel() {
            return level;
        }

        @Override
        public RandomSource getRandomSource() {
            // Each call returns a new source seeded 42, so every caller starts from the same
            // sequence.
            return RandomSource.create(42);
        }
    }

    /// Dropped onto the stand with the stand as their owner: `ignoreOwner` lets them fall through
    /// it, and without it they land on its head.
    private static void executorOwner(TestContext ctx) {
        var stand = stand(ctx);
        ctx.require("the armor stand is on the client", stand != null);
        double head = stand.getBoundingBox().maxY + HALF;

        // Runs once with ignoreOwner on and once off, with everything else the same.
        for (var ignore : new boolean[]{true, false}) {
            var emitter = column(100, 0.2f);
            var collision = emitter.config.physics.collision;
            collision.setEntities(true);
            collision.filters.setIgnoreOwner(ignore);
            // pickableOnly is on in both runs, so the stand is collided with only if it is
            // pickable. The run with ignore off shows that it is.
            collision.filters.setPickableOnly(true);
            // This uses the Rig constructor that takes an executor, so the stand becomes the
            // effect's owner.
            var rig = new Rig(new OwnedExecutor(ctx.level(), stand), ctx.level(), at(20.5, 6, 22.5), emitter);
            rig.tick(80);
            var particles = alive(emitter);

            // Ignoring the owner, they fall to the ground at y(1) + HALF. Otherwise they land on
            // the head.
            var expected = ignore ? y(1) + HALF : head;
            ctx.check(ignore ? "ignoring its owner, they fall through the stand" : "not ignoring it, they land on its head",
                    particles.size() == 100 && spread(particles, expected) < EPS, expected, describe(particles));
            rig.remove();
        }
    }

    // ---- entity type lists ------------------------------------------------------------------------------------

    /// `only` and `except` over the stand: an `only` list naming it catches them on its head, the
    /// pair together catches nothing (`except` wins the conflict), and an `only` list naming only
    /// other types passes them through to the ground beneath.
    private static void entityTypeLists(TestContext ctx) {
        var stand = stand(ctx);
        ctx.require("the armor stand is on the client", stand != null);
        double head = stand.getBoundingBox().maxY + HALF;

        // An only list naming the stand's type catches them on its head.
        var onlyHit = dropOnStand(ctx, c -> c.filters.getOnlyEntities().add("minecraft:armor_stand"));
        // The same type in both lists: except is expected to win, so they pass through.
        var excepted = dropOnStand(ctx, c -> {
            c.filters.getOnlyEntities().add("minecraft:armor_stand");
            c.filters.getExceptEntities().add("minecraft:armor_stand");
        });
        // An only list that names only pigs leaves the stand out, so they pass through to the
        // ground.
        var onlyMiss = dropOnStand(ctx, c -> c.filters.getOnlyEntities().add("minecraft:pig"));

        ctx.check("only armor stands: on its head",
                onlyHit.size() == 100 && spread(onlyHit, head) < EPS, head, describe(onlyHit));
        ctx.check("except armor stands on top: through it",
                excepted.size() == 100 && spread(excepted, y(1) + HALF) < EPS, y(1) + HALF, describe(excepted));
        ctx.check("only pigs: through it",
                onlyMiss.size() == 100 && spread(onlyMiss, y(1) + HALF) < EPS, y(1) + HALF, describe(onlyMiss));
    }

    /**
     * Turns on entity collision and then applies the given filter, for a 0.2 wide column dropped
     * over the stand for 100 ticks.
     */
    private static List<TileParticle> dropOnStand(TestContext ctx, java.util.function.Consumer<CollisionSetting> filter) {
        return settle(ctx, at(20.5, 6, 22.5), 100, 0.2f, c -> {
            c.setEntities(true);
            filter.accept(c);
        });
    }

    // ---- source exclusion -------------------------------------------------------------------------------------

    /// `sourceExclusionRadius`: an entity within that distance of where the effect starts is
    /// ignored, one farther away is not.
    private static void sourceExclusion(TestContext ctx) {
        var stand = stand(ctx);
        ctx.require("the armor stand is on the client", stand != null);
        double head = stand.getBoundingBox().maxY + HALF;

        // Starting at y 3.5 puts the start within a block of the stand, per the check, so a radius
        // of 1 excludes it.
        var spared = settle(ctx, at(20.5, 3.5, 22.5), 100, 0.2f, c -> {
            c.setEntities(true);
            c.filters.setSourceExclusionRadius(1);
        });
        // The same start with no radius is the control: they land on the head.
        var hit = settle(ctx, at(20.5, 3.5, 22.5), 100, 0.2f, c -> c.setEntities(true));
        // started high above the stand, out of the radius
        var far = settle(ctx, at(20.5, 6, 22.5), 100, 0.2f, c -> {
            c.setEntities(true);
            c.filters.setSourceExclusionRadius(1);
        });

        ctx.check("the stand was within a block of the start: they fall through it",
                spared.size() == 100 && spread(spared, y(1) + HALF) < EPS, y(1) + HALF, describe(spared));
        ctx.check("without the radius they land on it",
                hit.size() == 100 && spread(hit, head) < EPS, head, describe(hit));
        ctx.check("started farther than the radius, it still counts",
                far.size() == 100 && spread(far, head) < EPS, head, describe(far));
    }

    // ---- dedupe -----------------------------------------------------------------------------------------------

    /// Impact de-duplication: per emitter one impact reports in all, per particle one each, and a
    /// per-particle cooldown spaces a bouncing particle's reports at least that many ticks apart.
    private static void dedupeImpacts(TestContext ctx) {
        // The cast gives the lambda a Consumer type so that andThen can chain the dedupe setup
        // onto it.
        var onStand = (java.util.function.Consumer<ParticleEmitter>) e -> e.config.physics.collision.setEntities(true);
        // 100 particles in one column land on the stand, and each landing is an impact unless
        // something de-duplicates it.
        var all = impacts(ctx, at(20.5, 6, 22.5), 80, onStand);
        var deduped = impacts(ctx, at(20.5, 6, 22.5), 80,
                onStand.andThen(dedupe(CollisionSetting.Dedupe.PerEmitter, 0)));

        ctx.check("100 particles land on the stand: 100 impacts", all.total() == 100, 100, all.total());
        ctx.check("per emitter: one impact for the stand", deduped.total() == 1, 1, deduped.total());

        // bounce chance 1: a particle reports every bounce unless something de-duplicates it
        var bounce = (java.util.function.Consumer<ParticleEmitter>) e -> e.config.physics.setBounceChance(NumberFunction.constant(1));
        // (2.5, 5, 2.5) is over open ground. With a bounce chance of 1, each particle keeps
        // bouncing and reporting impacts for the 120 ticks.
        var bounces = impacts(ctx, at(2.5, 5, 2.5), 120, bounce);
        var once = impacts(ctx, at(2.5, 5, 2.5), 120, bounce.andThen(
                dedupe(CollisionSetting.Dedupe.PerParticle, 0)));
        var spaced = impacts(ctx, at(2.5, 5, 2.5), 120, bounce.andThen(
                dedupe(CollisionSetting.Dedupe.PerParticle, 45)));
        var block = impacts(ctx, at(2.5, 5, 2.5), 120, bounce.andThen(
                dedupe(CollisionSetting.Dedupe.PerEmitter, 0)));

        // The fewest reports any one particle made. At least 3 shows that every particle bounced
        // repeatedly.
        int fewest = bounces.ticks().values().stream().mapToInt(List::size).min().orElse(0);
        ctx.check("without de-duplication each bouncer reports every bounce", fewest >= 3, ">= 3 each", fewest);
        ctx.check("per particle: each reports the block once",
                once.total() == 100 && once.ticks().values().stream().allMatch(t -> t.size() == 1),
                "100, one each", once.total());
        int closest = Integer.MAX_VALUE;
        for (var ticks : spaced.ticks().values()) {
            // The smallest gap in ticks between two reports from the same particle, across all
            // particles.
            for (int i = 1; i < ticks.size(); i++) closest = Math.min(closest, ticks.get(i) - ticks.get(i - 1));
        }
        // Gaps of at least 45, more than 100 reports in all (so some particles reported again
        // after the cooldown) and fewer than without de-duplication.
        ctx.check("per particle with a 45 tick cooldown: reports come 45 ticks apart, and again after it",
                closest >= 45 && spaced.total() > 100 && spaced.total() < bounces.total(),
                ">= 45 apart, between 100 and " + bounces.total(), closest + " apart, " + spaced.total() + " in all");
        ctx.check("per emitter: the block reports once in all", block.total() == 1, 1, block.total());
    }

    /**
     * Returns a setup that sets the de-duplication mode and cooldown on the emitter's event
     * settings, for chaining with andThen.
     */
    private static java.util.function.Consumer<ParticleEmitter> dedupe(CollisionSetting.Dedupe mode, int cooldown) {
        return e -> {
            var ev = e.config.physics.collision.events;
            ev.setDedupe(mode);
            ev.setCooldown(cooldown);
        };
    }

    /// Two emitters landing on the stand: sharing one group they report a single impact between
    /// them, in two groups one each.
    private static void dedupeGroups(TestContext ctx) {
        // Both emitters use the group "hits", so a single impact should be reported between them.
        var shared = groupImpacts(ctx, "hits", "hits");
        // Different groups de-duplicate apart, so one impact each.
        var apart = groupImpacts(ctx, "a", "b");

        ctx.check("one group: one impact between both emitters", shared == 1, 1, shared);
        ctx.check("two groups: one each", apart == 2, 2, apart);
    }

    /// Killed on contact with the stand and de-duplicated per emitter: impacts and deaths are
    /// de-duplicated apart, so one of each is reported.
    private static void dedupeImpactsAndDeaths(TestContext ctx) {
        // Each particle is SIZE wide, and the column is that wide as well.
        var emitter = column(100, SIZE);
        // Particles are removed on their first collision, which here is with the stand. Each one
        // then reports both an impact and a death.
        emitter.config.physics.setRemovedWhenCollided(true);
        var collision = emitter.config.physics.collision;
        collision.setEntities(true);
        collision.events.setDedupe(CollisionSetting.Dedupe.PerEmitter);

        var impacts = new AtomicInteger();
        var deaths = new AtomicInteger();
        emitter.addCollisionListener((effect, p, e) -> {
            if (e.type() == CollisionEvent.Type.IMPACT) impacts.incrementAndGet();
            if (e.type() == CollisionEvent.Type.DEATH) deaths.incrementAndGet();
        });

        var rig = new Rig(ctx.level(), at(20.5, 6, 22.5), emitter);
        rig.tick(80);
        rig.remove();

        ctx.check("killed on contact, per emitter: one impact and one death for the stand",
                impacts.get() == 1 && deaths.get() == 1, "1 / 1", impacts.get() + " / " + deaths.get());
    }

    /**
     * ticks maps each particle to the clock values of its impacts, and total counts every impact.
     */
    private record Impacts(Map<IParticle, List<Integer>> ticks, int total) {}

    /// Counts one emitter's impacts, and for each particle the ticks it reported them on.
    private static Impacts impacts(TestContext ctx, Vector3f at, int ticks,
                                   java.util.function.Consumer<ParticleEmitter> setup) {
        var emitter = column(100, SIZE);
        setup.accept(emitter);
        // The clock holds the index of the tick being run, so the listener can tag each impact
        // with it.
        var clock = new AtomicInteger();
        // Keyed by particle identity, so a particle's list collects only its own impact ticks.
        var seen = new IdentityHashMap<IParticle, List<Integer>>();
        var total = new AtomicInteger();
        emitter.addCollisionListener((effect, p, e) -> {
            if (e.type() != CollisionEvent.Type.IMPACT) return;
            total.incrementAndGet();
            seen.computeIfAbsent(p, k -> new ArrayList<>()).add(clock.get());
        });
        var rig = new Rig(ctx.level(), at, emitter);
        for (int i = 0; i < ticks; i++) {
            // Set before each single tick, so any impact reported during that tick is tagged with
            // i.
            clock.set(i);
            rig.tick(1);
        }
        rig.remove();
        return new Impacts(seen, total.get());
    }

    /**
     * Two 50 particle columns share one rig and one root at the stand, so both land on it. The two
     * group names decide whether their impacts are de-duplicated together.
     */
    private static int groupImpacts(TestContext ctx, String groupA, String groupB) {
        var total = new AtomicInteger();
        var emitters = new ParticleEmitter[2];
        for (int i = 0; i < 2; i++) {
            var emitter = column(50, SIZE);
            var collision = emitter.config.physics.collision;
            collision.setEntities(true);
            // PerGroup is set on both emitters, so only the group names differ between the two
            // runs.
            collision.events.setDedupe(CollisionSetting.Dedupe.PerGroup);
            collision.events.setGroup(i == 0 ? groupA : groupB);
            emitter.addCollisionListener((effect, p, e) -> {
                if (e.type() == CollisionEvent.Type.IMPACT) total.incrementAndGet();
            });
            emitters[i] = emitter;
        }
        var rig = new Rig(ctx.level(), at(20.5, 6, 22.5), emitters);
        rig.tick(80);
        rig.remove();
        return total.get();
    }

    // ---- sub-emitter dispatch ---------------------------------------------------------------------------------

    /// An FX that counts the runtimes created from it, i.e. the sub-emitter spawns.
    private static final class CountingFX extends FX {
        /**
         * Reset by spawns before each run, and read after it, as that run's spawn count.
         */
        final AtomicInteger spawned = new AtomicInteger();

        @Override
        public FXRuntime createRuntime() {
            // Counts every runtime created from this FX, then creates the runtime as FX would.
            spawned.incrementAndGet();
            return super.createRuntime();
        }
    }

    /**
     * The location the sub-emitters name. dedupeSubEmitters maps it to the CountingFX in
     * FXHelper's cache.
     */
    private static final Identifier COUNTER = Identifier.fromNamespaceAndPath("photon", "uitest/collision_counter");

    /// `FXHelper`'s FX cache, reached by reflection so a `CountingFX` can be put in it.
    private static Map<Identifier, FX> fxCache() {
        try {
            // CACHE is a private static field, so it is read by reflection with a null instance.
            var field = FXHelper.class.getDeclaredField("CACHE");
            field.setAccessible(true);
            return (Map<Identifier, FX>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /// Real sub-emitter spawns, counted on the FX they spawn: de-duplication and the surface filter
    /// must gate the spawns themselves, and a listener must hear the impacts that spawned.
    private static void dedupeSubEmitters(TestContext ctx) {
        var counter = new CountingFX();
        // Putting the counter under COUNTER makes the sub-emitters' lookups for that location
        // reach this instance.
        fxCache().put(COUNTER, counter);
        try {
            Consumer<ParticleEmitter> onStand = e -> e.config.physics.collision.setEntities(true);
            // Needs no setup: the column dropped at (14.5, 18.5) lands on the ground.
            Consumer<ParticleEmitter> onGround = e -> {};
            // Listening, with no de-duplication: 100 landings should give 100 spawns and 100 heard
            // impacts.
            var every = spawns(ctx, counter, at(20.5, 6, 22.5), 80, true, onStand, sub -> {});
            var once = spawns(ctx, counter, at(20.5, 6, 22.5), 80, true,
                    onStand.andThen(dedupe(CollisionSetting.Dedupe.PerEmitter, 0)), sub -> {});
            ctx.check("a Collision sub-emitter spawns once per landing, and the listener hears each one",
                    every.spawned() == 100 && every.heard() == 100, "100 / 100", every);
            ctx.check("de-duplicated per emitter: one spawn, and the listener hears that one",
                    once.spawned() == 1 && once.heard() == 1, "1 / 1", once);

            var onEntities = spawns(ctx, counter, at(20.5, 6, 22.5), 80, false, onStand,
                    sub -> sub.setSurface(SubEmittersSetting.Surface.Entities));
            var groundAsEntities = spawns(ctx, counter, at(14.5, 6, 18.5), 80, false, onGround,
                    sub -> sub.setSurface(SubEmittersSetting.Surface.Entities));
            var groundAsBlocks = spawns(ctx, counter, at(14.5, 6, 18.5), 80, false, onGround,
                    sub -> sub.setSurface(SubEmittersSetting.Surface.Blocks));
            ctx.check("surface Entities, landing on the stand: every one spawns", onEntities.spawned() == 100,
                    100, onEntities);
            ctx.check("surface Entities, landing on the ground: none spawns", groundAsEntities.spawned() == 0,
                    0, groundAsEntities);
            ctx.check("surface Blocks, landing on the ground: every one spawns", groundAsBlocks.spawned() == 100,
                    100, groundAsBlocks);

            Consumer<ParticleEmitter> bouncing = e -> e.config.physics.setBounceChance(NumberFunction.constant(1));
            // An emit probability of 0.5 turns each accepted impact into a coin flip.
            Consumer<SubEmittersSetting.Emitter> coin = sub -> sub.setEmitProbability(NumberFunction.constant(0.5f));
            // The same bouncing run, with per particle de-duplication and the coin, once without a
            // listener and once with one. The spawn counts must be equal.
            var alone = spawns(ctx, counter, at(2.5, 5, 2.5), 120, false,
                    bouncing.andThen(dedupe(CollisionSetting.Dedupe.PerParticle, 0)), coin);
            var heard = spawns(ctx, counter, at(2.5, 5, 2.5), 120, true,
                    bouncing.andThen(dedupe(CollisionSetting.Dedupe.PerParticle, 0)), coin);
            ctx.check("per particle with a coin flip: only the first impact flips, whether or not a listener is there",
                    alone.spawned() == heard.spawned() && alone.spawned() > 0 && alone.spawned() < 100
                            && heard.heard() == 100, "the same, between 0 and 100; 100 heard",
                    alone.spawned() + " alone, " + heard);
        } finally {
            // The two-argument remove drops the entry only while it still maps to this counter, so
            // any other FX put under COUNTER is left alone.
            fxCache().remove(COUNTER, counter);
        }
    }

    /**
     * toString makes the check output read as "spawned / heard".
     */
    private record Spawns(int spawned, int heard) {
        @Override
        public String toString() {
            return spawned + " spawned / " + heard + " heard";
        }
    }

    /// One column with a single Collision sub-emitter spawning `COUNTER`: how many spawns the FX
    /// receives, and how many impacts the sub-emitter accepts that the listener hears.
    private static Spawns spawns(TestContext ctx, CountingFX fx, Vector3f at, int ticks, boolean listen,
                                 java.util.function.Consumer<ParticleEmitter> setup,
                                 java.util.function.Consumer<SubEmittersSetting.Emitter> subSetup) {
        var emitter = column(100, SIZE);
        setup.accept(emitter);

        var sub = new SubEmittersSetting.Emitter();
        sub.setFxLocation(COUNTER);
        sub.setEvent(SubEmittersSetting.Event.Collision);
        // An emit probability of 1 is the default. subSetup can lower it, as the coin run does.
        sub.setEmitProbability(NumberFunction.constant(1));
        sub.setSpawnAtContact(true);
        subSetup.accept(sub);
        // The sub-emitter is added to the list and the module is enabled, both before the rig is
        // built.
        emitter.config.subEmitters.getEmitters().add(sub);
        emitter.config.subEmitters.setEnable(true);

        var heard = new AtomicInteger();
        if (listen) {
            emitter.addCollisionListener((effect, p, e) -> {
                // Counts only impacts the sub-emitter's own accepts passes, so heard measures what
                // the filter lets through, separately from how many spawns succeed.
                if (e.type() == CollisionEvent.Type.IMPACT && sub.accepts(e)) heard.incrementAndGet();
            });
        }

        // The counter is shared across calls, so it is reset to 0 before each run.
        fx.spawned.set(0);
        var rig = new Rig(ctx.level(), at, emitter);
        rig.tick(ticks);
        rig.remove();
        return new Spawns(fx.spawned.get(), heard.get());
    }

    /// A 5000-particle mixed scene run serially and in parallel: the same events in the same order,
    /// and bit-identical particles at the end.
    private static void determinism(TestContext ctx) {
        // One case of 5000 particles, run twice by this step: once serially and once in parallel.
        var c = new CollisionBenchScenario.Case("determinism", CollisionBenchScenario.Kind.MIXED, 5000, true);
        var serial = run(ctx, c, false);
        var parallel = run(ctx, c, true);
        // Each particle takes 6 ints in state, so length / 6 is the particle count.
        ctx.log("determinism: %d particles, %d events".formatted(serial.state.length / 6, serial.events.size()));

        ctx.check("there is something to compare", serial.state.length > 0 && !serial.events.isEmpty(),
                "particles and events", serial.state.length / 6 + " / " + serial.events.size());
        ctx.check("the serial run stayed serial", !serial.parallel, false, serial.parallel);
        ctx.check("the parallel run went parallel", parallel.parallel, true, parallel.parallel);
        ctx.check("the same particles survive", serial.state.length == parallel.state.length,
                serial.state.length / 6, parallel.state.length / 6);
        ctx.check("bit-identical positions and velocities", Arrays.equals(serial.state, parallel.state),
                "identical", "differ at " + Arrays.mismatch(serial.state, parallel.state));
        ctx.check("the same collision events in the same order", serial.events.equals(parallel.events),
                serial.events.size(), parallel.events.size() + " events, first difference at "
                        + firstDifference(serial.events, parallel.events));
    }

    /**
     * state holds 6 float bit patterns per particle. parallel records whether the emitter really
     * ran its collision in parallel.
     */
    private record Run(int[] state, List<String> events, boolean parallel) {}

    private static Run run(TestContext ctx, CollisionBenchScenario.Case c, boolean parallel) {
        var emitter = CollisionBenchScenario.createEmitter(c, parallel);
        var events = new ArrayList<String>();
        // Each event is stored as a string of its type, position, normal and speed, so equal lists
        // mean the same values in the same order.
        emitter.addCollisionListener((effect, p, e) ->
                events.add(e.type() + " " + e.position().x + " " + e.position().y + " " + e.position().z + " "
                        + e.normal().x + " " + e.normal().y + " " + e.normal().z + " " + e.speed()));

        // Both runs start at the case's own center, derived from the same origin.
        var rig = new Rig(ctx.level(), CollisionBenchScenario.center(c, ORIGIN.get()), emitter);
        rig.tick(120);

        boolean ranParallel;
        try {
            // collisionParallel is private, so it is read by reflection to confirm which path the
            // run took.
            var field = ParticleEmitter.class.getDeclaredField("collisionParallel");
            field.setAccessible(true);
            ranParallel = field.getBoolean(emitter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }

        var particles = alive(emitter);
        var state = new int[particles.size() * 6];
        for (int i = 0; i < particles.size(); i++) {
            var pos = particles.get(i).getWorldPos(1);
            var vel = particles.get(i).getInternalVelocity();
            // floatToIntBits compares exact bits, so even a one ulp difference, or 0.0 against
            // -0.0, counts as a change.
            state[i * 6] = Float.floatToIntBits(pos.x);
            state[i * 6 + 1] = Float.floatToIntBits(pos.y);
            state[i * 6 + 2] = Float.floatToIntBits(pos.z);
            state[i * 6 + 3] = Float.floatToIntBits(vel.x);
            state[i * 6 + 4] = Float.floatToIntBits(vel.y);
            state[i * 6 + 5] = Float.floatToIntBits(vel.z);
        }
        rig.remove();
        return new Run(state, events, ranParallel);
    }

    // ---- save / load ------------------------------------------------------------------------------------------

    private static void persistence(TestContext ctx) {
        // A trigger sphere of radius 2.5 that the emitter's collider list points to, so a
        // reference between two objects is saved and loaded too.
        var collider = new ColliderObject();
        collider.config.setShape(ColliderConfig.Shape.Sphere);
        collider.config.setRadius(2.5f);
        collider.config.setTrigger(true);

        var emitter = new ParticleEmitter();
        emitter.config.physics.setEnable(true);
        var collision = emitter.config.physics.collision;
        collision.setFluids(true);
        collision.setEntities(true);
        // Each setting below is given a value the check at the end expects back after saving and
        // loading.
        collision.setShape(CollisionSetting.Shape.Point);
        collision.setRadiusScale(1.5f);
        collision.setKillOnTriggerEnter(true);
        collision.response.setDampen(NumberFunction.constant(0.25f));
        collision.response.setMinKillSpeed(0.2f);
        collision.response.setStick(true);
        collision.response.setMaxBounces(3);
        collision.response.setKillAfterImpacts(5);
        collision.filters.getOnlyBlocks().addAll(List.of("#minecraft:leaves", "minecraft:stone"));
        collision.filters.getExceptBlocks().add("minecraft:oak_leaves");
        collision.filters.getOnlyEntities().add("#minecraft:skeletons");
        collision.filters.getExceptEntities().add("minecraft:pig");
        collision.filters.setEntityResponse(CollisionSetting.EntityResponse.Trigger);
        collision.filters.setPickableOnly(true);
        collision.filters.setSourceExclusionRadius(2.5f);
        collision.events.setMinImpactSpeed(0.05f);
        collision.events.setDedupe(CollisionSetting.Dedupe.PerGroup);
        collision.events.setCooldown(30);
        collision.events.setGroup("sparks");

        emitter.config.subEmitters.setEnable(true);
        var sub = new SubEmittersSetting.Emitter();
        sub.setFxLocation(COUNTER);
        sub.setEvent(SubEmittersSetting.Event.Death);
        sub.setSurface(SubEmittersSetting.Surface.Fluids);
        sub.getSurfaceBlocks().add("minecraft:water");
        sub.setSpawnAtContact(true);
        emitter.config.subEmitters.getEmitters().add(sub);

        // A List filter whose only entry refers to the collider's transform. After loading it must
        // still match the loaded collider.
        collision.filters.setColliderFilter(CollisionSetting.ColliderFilter.List);
        collision.filters.getColliderList().add(new TransformRef(collider.transform()));
        collision.advanced.setMaxContacts(7);
        collision.advanced.setDepenetrate(false);

        var snap = emitter.config.shape.getGroundSnap();
        snap.setEnable(true);
        snap.setDirection(GroundSnapSetting.Direction.EmitterDown);
        snap.setMaxDistance(5);
        snap.setDiscardWithoutGround(true);

        var fx = new FX();
        fx.getFxData().objects().addAll(List.of(emitter, collider));
        var registries = Platform.getFrozenRegistry();
        var loaded = new FX();
        // The emitter and the collider are saved to NBT and loaded into a fresh FX, using the
        // frozen registries for both steps.
        loaded.deserializeNBT(registries, fx.serializeNBT(registries));

        var objects = loaded.getFxData().objects();
        // The loaded objects are found by type, so the checks do not depend on their order.
        var e = (ParticleEmitter) objects.stream().filter(o -> o instanceof ParticleEmitter).findFirst().orElseThrow();
        var c = (ColliderObject) objects.stream().filter(o -> o instanceof ColliderObject).findFirst().orElseThrow();
        var lc = e.config.physics.collision;
        var ls = e.config.shape.getGroundSnap();

        ctx.check("collider shape, radius, trigger",
                c.config.getShape() == ColliderConfig.Shape.Sphere && c.config.getRadius() == 2.5f && c.config.isTrigger(),
                "Sphere 2.5 trigger", c.config.getShape() + " " + c.config.getRadius() + " " + c.config.isTrigger());

        ctx.check("collision toggles and shape",
                lc.isFluids() && lc.isEntities() && lc.getShape() == CollisionSetting.Shape.Point
                        && lc.getRadiusScale() == 1.5f && lc.isKillOnTriggerEnter(),
                "true true Point 1.5 true",
                lc.isFluids() + " " + lc.isEntities() + " " + lc.getShape() + " " + lc.getRadiusScale() + " " + lc.isKillOnTriggerEnter());
        var r = lc.response;
        ctx.check("response",
                r.getDampen().get(0, () -> 0f).floatValue() == 0.25f && r.getMinKillSpeed() == 0.2f && r.isStick()
                        && r.getMaxBounces() == 3 && r.getKillAfterImpacts() == 5,
                "0.25 0.2 stick 3 5",
                r.getDampen().get(0, () -> 0f) + " " + r.getMinKillSpeed() + " " + r.isStick()
                        + " " + r.getMaxBounces() + " " + r.getKillAfterImpacts());
        var f = lc.filters;
        ctx.check("block lists",
                f.getOnlyBlocks().equals(List.of("#minecraft:leaves", "minecraft:stone"))
                        && f.getExceptBlocks().equals(List.of("minecraft:oak_leaves")),
                "[#minecraft:leaves, minecraft:stone] - [minecraft:oak_leaves]",
                f.getOnlyBlocks() + " - " + f.getExceptBlocks());
        ctx.check("entity lists and filters",
                f.getOnlyEntities().equals(List.of("#minecraft:skeletons")) && f.getExceptEntities().equals(List.of("minecraft:pig"))
                        && f.getEntityResponse() == CollisionSetting.EntityResponse.Trigger && f.isPickableOnly()
                        && f.getSourceExclusionRadius() == 2.5f,
                "[#minecraft:skeletons] - [minecraft:pig] Trigger pickable 2.5",
                f.getOnlyEntities() + " - " + f.getExceptEntities() + " " + f.isPickableOnly() + " " + f.getSourceExclusionRadius());
        var ev = lc.events;
        ctx.check("events",
                ev.getMinImpactSpeed() == 0.05f && ev.getDedupe() == CollisionSetting.Dedupe.PerGroup
                        && ev.getCooldown() == 30 && ev.getGroup().equals("sparks"),
                "0.05 PerGroup 30 sparks", ev.getMinImpactSpeed() + " " + ev.getDedupe() + " " + ev.getCooldown() + " " + ev.getGroup());
        var subs = e.config.subEmitters.getEmitters();
        var loadedSub = subs.isEmpty() ? null : subs.getFirst();
        ctx.check("sub-emitter surface",
                loadedSub != null && loadedSub.getSurface() == SubEmittersSetting.Surface.Fluids
                        && loadedSub.getSurfaceBlocks().equals(List.of("minecraft:water")) && loadedSub.isSpawnAtContact()
                        && COUNTER.equals(loadedSub.getFxLocation()),
                "Fluids [minecraft:water] at contact",
                loadedSub == null ? "none" : loadedSub.getSurface() + " " + loadedSub.getSurfaceBlocks() + " " + loadedSub.isSpawnAtContact());
        // accepts(c) shows that the loaded TransformRef resolves to the loaded collider, not only
        // that one entry was saved.
        ctx.check("collider list still points at the collider",
                lc.filters.getColliderFilter() == CollisionSetting.ColliderFilter.List
                        && lc.filters.getColliderList().size() == 1 && lc.filters.accepts(c),
                "the loaded collider", lc.filters.getColliderList().stream().map(TransformRef::getTransformId).toList());

        ctx.check("advanced", lc.advanced.getMaxContacts() == 7 && !lc.advanced.isDepenetrate(),
                "7, off", lc.advanced.getMaxContacts() + ", " + lc.advanced.isDepenetrate());
        ctx.check("ground snap",
                ls.isEnable() && ls.getDirection() == GroundSnapSetting.Direction.EmitterDown
                        && ls.getMaxDistance() == 5f && ls.isDiscardWithoutGround(),
                "EmitterDown 5 discard", ls.isEnable() + " " + ls.getDirection() + " " + ls.getMaxDistance());
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    private static int firstDifference(List<String> a, List<String> b) {
        // Compares position by position up to the shorter list's length.
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            if (!a.get(i).equals(b.get(i))) return i;
        }
        // -1 means the lists are equal. When one is a prefix of the other, the result is the
        // shorter length: for [a, b] and [a] it is 1.
        return a.size() == b.size() ? -1 : Math.min(a.size(), b.size());
    }

    /// An FX's objects in their own runtime, placed at a position and ticked by hand.
    private static final class Rig {
        /**
         * The runtime is built from a fresh FX holding the given objects. The fields below are
         * this rig's FXObjects taken from it.
         */
        final FXRuntime runtime;
        /**
         * Every FXObject of the runtime, kept even after it dies, so that remove reaches all of
         * them.
         */
        final List<FXObject> objects = new ArrayList<>();
        /**
         * The objects still ticked. tick drops each one once it is no longer alive.
         */
        final List<FXObject> ticking = new ArrayList<>();

        Rig(Level level, Vector3f at, IFXObject... objects) {
            // The default executor uses a RandomSource seeded 42, so each rig's emitters start
            // from the same random sequence.
            this(new CollisionBenchScenario.BenchExecutor(level, RandomSource.create(42)), level, at, objects);
        }

        Rig(IEffectExecutor executor, Level level, Vector3f at, IFXObject... objects) {
            var fx = new FX();
            fx.getFxData().objects().addAll(List.of(objects));
            // Each object in the runtime gets the executor, is reset, and then gets the level, in
            // that order.
            runtime = fx.createInternalRuntime();
            for (var object : runtime.objects.values()) {
                object.setEffect(executor);
                object.reset();
                object.setLevel(level);
                if (object instanceof FXObject fxObject) this.objects.add(fxObject);
            }
            // Every FXObject starts out ticking. Objects of other types are neither ticked nor
            // removed.
            ticking.addAll(this.objects);
            // The root is placed last, so all local positions are measured from this point, as
            // at() gives it.
            runtime.root.updatePos(at);
        }

        void tick(int times) {
            for (int i = 0; i < times; i++) {
                // objects that die stop being ticked
                var it = ticking.iterator();
                while (it.hasNext()) {
                    var object = it.next();
                    object.tick();
                    // A dead object is dropped through the iterator so the loop can go on safely.
                    // It is still in objects, so remove reaches it.
                    if (!object.isAlive()) it.remove();
                }
            }
        }

        void remove() {
            // Called with true on each object, including those that already stopped ticking.
            for (var object : objects) object.remove(true);
        }
    }

    private static ParticleEmitter column(int count, float width) {
        var emitter = new ParticleEmitter();
        var config = emitter.config;
        // Not looping, with a very long duration and lifetime, so no particle dies of age during
        // any step.
        config.setLooping(false);
        config.setDuration(100000);
        config.setStartLifetime(NumberFunction.constant(100000));
        // Every particle is SIZE wide on each axis, the value HALF is derived from.
        config.setStartSize(new NumberFunction3(Float.valueOf(SIZE), Float.valueOf(SIZE), Float.valueOf(SIZE)));
        // A start speed of -4 with gravity of 1. Steps that need other motion override these.
        config.setStartSpeed(NumberFunction.constant(-4));
        // The cap equals the burst count, so exactly count particles exist.
        config.setMaxParticles(count);
        config.setSimulationSpace(ParticleConfig.Space.World);

        // No continuous emission. A single burst at time 0 with one cycle emits all count
        // particles at once.
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.cycles = 1;
        burst.setCount(NumberFunction.constant(count));
        config.emission.getBursts().add(burst);

        // A box shape scaled width by 0 by width, so the particles start on a flat square at the
        // root's height.
        config.shape.setShape(new Box());
        config.shape.setScale(new NumberFunction3(Float.valueOf(width), Integer.valueOf(0), Float.valueOf(width)));

        var physics = config.physics;
        physics.setEnable(true);
        physics.setGravity(NumberFunction.constant(1));
        // A bounce chance of 0 makes each particle land once and stay, as most checks expect.
        physics.setBounceChance(NumberFunction.constant(0));
        return emitter;
    }

    /// Like `column`, but a flat sheet of the given size with no speed and no physics: particles
    /// stay where they spawn.
    private static ParticleEmitter sheet(int count, float x, float z) {
        // Built on column with width 1, then rescaled. The burst, size and lifetime settings stay
        // as column sets them.
        var emitter = column(count, 1);
        emitter.config.shape.setScale(new NumberFunction3(Float.valueOf(x), Integer.valueOf(0), Float.valueOf(z)));
        emitter.config.setStartSpeed(NumberFunction.constant(0));
        emitter.config.physics.setEnable(false);
        return emitter;
    }

    private static List<TileParticle> alive(ParticleEmitter emitter) {
        var list = new ArrayList<TileParticle>();
        // Goes over every queue in the emitter's map of particles, not just one.
        for (var queue : emitter.getParticles().values()) {
            for (var particle : queue) {
                // Only living TileParticles are kept, so dead particles and particles of other
                // types are skipped.
                if (particle instanceof TileParticle tile && tile.isAlive()) list.add(tile);
            }
        }
        return list;
    }

    private static double spread(List<TileParticle> particles, double y) {
        double worst = 0;
        // The largest distance in y from the target. An empty list gives 0, which is why callers
        // also check the count.
        for (var p : particles) worst = Math.max(worst, Math.abs(p.getWorldPos(1).y - y));
        return worst;
    }

    private static String describe(List<TileParticle> particles) {
        if (particles.isEmpty()) return "no particles";
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (var p : particles) {
            double py = p.getWorldPos(1).y;
            lo = Math.min(lo, py);
            hi = Math.max(hi, py);
        }
        // Gives the count and the lowest and highest y to five places, as the checks' actual
        // value.
        return "%d particles, y %.5f..%.5f".formatted(particles.size(), lo, hi);
    }

    private static Vector3f at(double x, double y, double z) {
        var o = ORIGIN.get();
        // The origin plus an offset, cast to float. Results carry float precision, which tolerance
        // allows for in beamBlocks.
        return new Vector3f((float) (o.getX() + x), (float) (o.getY() + y), (float) (o.getZ() + z));
    }

    private static double y(double y) {
        // A height relative to the origin, kept as a double, unlike at.
        return ORIGIN.get().getY() + y;
    }

    private static double distance(Vector3f a, Vec3 b) {
        // The largest difference along any one axis, not the straight-line distance.
        return Math.max(Math.abs(a.x - b.x), Math.max(Math.abs(a.y - b.y), Math.abs(a.z - b.z)));
    }

    /// Allowed difference from vanilla's hit: a little over two float ulps at the point's largest
    /// coordinate.
    private static double tolerance(Vec3 at) {
        // The allowed error is 1e-5 plus two ulps of the largest coordinate. For example, at 1000
        // a float ulp is about 6.1e-5, giving about 1.3e-4.
        float w = (float) Math.max(Math.abs(at.x), Math.max(Math.abs(at.y), Math.abs(at.z)));
        return 1.0e-5 + 2 * Math.ulp(w);
    }

    /**
     * Searches for armor stands within 1.5 blocks of the block at (20, 1, 22), in the client
     * level, and returns the first one found. It returns null when no origin or level is set yet,
     * which is the case the site wait condition relies on.
     */
    @Nullable
    private static ArmorStand stand(TestContext ctx) {
        var o = ORIGIN.get();
        var level = ctx.level();
        if (o == null || level == null) return null;
        var box = new AABB(o.offset(20, 1, 22)).inflate(1.5);
        var found = level.getEntitiesOfClass(ArmorStand.class, box);
        return found.isEmpty() ? null : found.getFirst();
    }
}
