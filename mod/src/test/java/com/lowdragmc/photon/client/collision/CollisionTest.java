/*
 * Checks particle collision against a booted game. boot places a bottom slab, a fence and a water
 * block on the integrated server's overworld, then tells CollisionWorld the blocks were replaced.
 * Each test then builds a fresh CollisionScene over the client level. It steps boxes through
 * ContactSolver or casts them through CollisionQuery, and compares contact times, points and
 * normals with known block heights.
 */
package com.lowdragmc.photon.client.collision;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

/** Particle-sized boxes against the started game's client level. */
class CollisionTest {
    /**
     * Set once in boot and shared by every test in the class.
     */
    static Minecraft mc;
    static ServerLevel server;

    @BeforeAll
    static void boot() {
        mc = ConsoleLauncher.boot(message -> {});
        server = mc.getSingleplayerServer().overworld();
        server.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.STONE_SLAB.defaultBlockState());
        server.setBlockAndUpdate(new BlockPos(6, 64, 0), Blocks.OAK_FENCE.defaultBlockState());
        server.setBlockAndUpdate(new BlockPos(10, 64, 10), Blocks.WATER.defaultBlockState());
        // Called after the edits above; the off-thread test calls it again so that a section is
        // left unread.
        CollisionWorld.blocksReplaced(mc.level);
    }

    static CollisionScene scene(ColliderTarget... colliders) {
        // Each call builds a new scene with no entities, a fresh Stats and only the colliders
        // passed in, so tests share no scene state.
        return new CollisionScene(CollisionWorld.of(mc.level), 3, null, CollisionScene.NO_ENTITIES, colliders,
                new CollisionScene.Stats());
    }

    /** A 0.1-block box falling one block per tick from (x, y, z). */
    static ContactSolver.Body falling(double x, double y, double z) {
        var body = new ContactSolver.Body();
        body.cx = x; body.cy = y; body.cz = z;
        body.hx = body.hy = body.hz = 0.05;
        body.vy = body.svy = -1;
        return body;
    }

    static Contact step(CollisionScene scene, ContactSolver.Body body, ContactSolver.Params params, ContactSolver.Events events) {
        Contact contact = new Contact();
        // A seeded random source keeps each step repeatable, and the contact is returned so tests
        // can check where the step hit.
        ContactSolver.step(CollisionQuery.get(), scene, body, params, 1, RandomSource.create(1), events, contact, new double[3]);
        return contact;
    }

    @Test
    void fallingBoxesLandOnFloorSlabAndFenceTop() {
        // floor top 64, bottom slab top 64.5, fence post top 65.5; each box starts 0.45 above its surface
        double[][] cases = {{0.5, 64.5, 64.0}, {3.5, 65.0, 64.5}, {6.5, 66.0, 65.5}};
        // Worked case: the slab box starts with its bottom at 65.0 - 0.05 = 64.95, which is 0.45
        // above the slab top at 64.5. At one block per step, contact.t is therefore 0.45.
        for (double[] c : cases) {
            var body = falling(c[0], c[1], 0.5);
            Contact contact = step(scene(), body, new ContactSolver.Params(), null);
            assertTrue(body.touched, "hit at x=" + c[0]);
            assertEquals(0.45, contact.t, 1e-9);
            assertEquals(1, contact.ny, 1e-12);
            assertEquals(Contact.BLOCK, contact.kind);
            assertEquals(c[2], contact.py, 1e-9, "contact point on the surface");
            // bounceRate 1 mirrors the approach: the stored velocity turns up, the rest of the step goes up
            assertEquals(1, body.svy, 1e-12);
            // After the hit at t 0.45, the remaining 0.55 of the step goes up. The centre ends at
            // surface + 0.05 half-height + 0.55, for example 64.6 on the floor.
            assertEquals(c[2] + 0.05 + 0.55, body.cy + body.moveY, 1e-9);
        }
    }

    @Test
    void raycastStopsAtTheWaterSurface() {
        Contact out = new Contact();
        int result = CollisionQuery.get().raycast(CollisionWorld.of(mc.level), 10.5, 66, 10.5, 10.5, 62, 10.5,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, out);
        assertEquals(CollisionQuery.HIT, result);
        assertEquals(Contact.FLUID, out.kind);
        // A source water block's surface is 8/9 of a block above its base, which gives about
        // 64.889 here.
        assertEquals(64 + 8 / 9.0, out.py, 1e-6);
        assertEquals(1, out.ny, 1e-12);
        // without fluids the ray goes on to the floor under the water
        CollisionQuery.get().raycast(CollisionWorld.of(mc.level), 10.5, 66, 10.5, 10.5, 62, 10.5,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, out);
        assertEquals(Contact.BLOCK, out.kind);
        assertEquals(64, out.py, 1e-6);
    }

    @Test
    void stickGluesToTheSurfaceInsteadOfBouncing() {
        var params = new ContactSolver.Params();
        params.stick = true;
        var body = falling(0.5, 64.5, 0.5);
        step(scene(), body, params, null);
        assertTrue(body.stuck);
        assertEquals(Contact.BLOCK, body.stuckKind);
        assertEquals(0, body.svy, 1e-12);
        // Once stuck, the box rests with its centre one half-height above the floor: 64 + 0.05.
        assertEquals(64.05, body.cy + body.moveY, 1e-9);
    }

    @Test
    void triggerEntersOnceThenReportsExitByOverlap() {
        var trigger = ColliderTarget.sphere(7, "zone", true, 20.5, 65, 0.5, 0.3);
        var scene = scene(trigger);
        List<Long> entered = new ArrayList<>();
        ContactSolver.Events events = new ContactSolver.Events() {
            public void impact(Contact contact, double speed) {}
            public void killed(Contact contact) {}
            public void triggerEnter(Contact contact) { entered.add(contact.identity()); }
        };
        var body = falling(20.5, 65.5, 0.5);
        step(scene, body, new ContactSolver.Params(), events);
        // The expected identity, 7 * 4 + 3 = 31, is built from the trigger's id 7.
        assertEquals(List.of(7 * 4L + 3), entered, "entered the trigger");
        assertEquals(1, body.crossedCount());
        // The box moves its full block from 65.5 to 64.5, passing through the sphere without
        // slowing.
        assertEquals(64.5, body.cy + body.moveY, 1e-9, "a trigger does not stop the box");

        List<Long> inside = new ArrayList<>();
        CollisionQuery.get().overlapTriggers(scene, 20.5, 65, 0.5, 0.05, 0.05, 0.05, inside::add);
        assertEquals(List.of(7 * 4L + 3), inside);
        // a body already inside does not enter again
        var again = falling(20.5, 65.5, 0.5);
        // Filling the body's inside list by hand makes it look as if it entered the trigger on an
        // earlier step.
        again.insideTriggers[0] = 7 * 4L + 3;
        again.insideTriggerCount = 1;
        entered.clear();
        step(scene, again, new ContactSolver.Params(), events);
        assertTrue(entered.isEmpty());
        inside.clear();
        // At y 64.5 the box spans 64.45 to 64.55. That is below the sphere's lowest point at 65 -
        // 0.3 = 64.7, so nothing overlaps.
        CollisionQuery.get().overlapTriggers(scene, 20.5, 64.5, 0.5, 0.05, 0.05, 0.05, inside::add);
        assertTrue(inside.isEmpty(), "left the trigger");
    }

    @Test
    void offThreadCastsMissUnlessInAParallelWindowAndUnloadedChunksAreEmpty() throws Exception {
        var world = CollisionWorld.of(mc.level);
        world.beginParallel();
        world.endParallel();
        // a section nobody has read yet
        CollisionWorld.blocksReplaced(mc.level);
        var body = falling(40.5, 64.5, 40.5);
        Contact contact = new Contact();
        int offThread = CompletableFuture.supplyAsync(() -> CollisionQuery.get().cast(scene(), body.cx, body.cy, body.cz,
                0.05, 0.05, 0.05, 0, -1, 0, 1, body, contact)).get();
        assertEquals(CollisionQuery.MISS, offThread);

        world.beginParallel();
        try {
            int inWindow = CompletableFuture.supplyAsync(() -> CollisionQuery.get().cast(scene(), body.cx, body.cy, body.cz,
                    0.05, 0.05, 0.05, 0, -1, 0, 1, body, contact)).get();
            assertEquals(CollisionQuery.HIT, inWindow);
        } finally {
            world.endParallel();
        }

        // the client has not received this chunk: it reads as empty and the box falls through
        assertNull(mc.level.getChunkSource().getChunk(100, 100, false));
        // Block 1600 lies in chunk 1600 / 16 = 100, the chunk just checked to be absent, so the
        // cast reports NONE.
        assertEquals(CollisionQuery.NONE, CollisionQuery.get().cast(scene(), 1600.5, 64.5, 1600.5,
                0.05, 0.05, 0.05, 0, -1, 0, 1, body, contact));
        // Copying the server's chunk into the client and telling CollisionWorld it changed makes
        // the same cast hit.
        mc.level.getChunkSource().replaceWithPacketData(server.getChunkAt(100, 100));
        CollisionWorld.chunkChanged(mc.level, 100, 100);
        assertEquals(CollisionQuery.HIT, CollisionQuery.get().cast(scene(), 1600.5, 64.5, 1600.5,
                0.05, 0.05, 0.05, 0, -1, 0, 1, body, contact));
        // Dropping the chunk undoes the copy above.
        mc.level.getChunkSource().drop(new ChunkPos(100, 100));
    }
}
