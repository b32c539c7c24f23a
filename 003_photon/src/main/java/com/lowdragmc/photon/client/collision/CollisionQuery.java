package com.lowdragmc.photon.client.collision;

import java.util.function.LongConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * The per-particle collision front-end:
 *
 * <ul>
 * <li>{@link #depenetrate} — pushes an overlapping box out of solid blocks and colliders,</li>
 * <li>{@link #cast} — swept box vs blocks, colliders and tracked entities, returning the first contact,</li>
 * <li>{@link #overlapTriggers} — instant trigger queries for a box.</li>
 * </ul>
 */
public final class CollisionQuery {
    /** No contact. */
    public static final int NONE = 0;
    /** A contact was found; the contact answer is filled in. */
    public static final int HIT = 1;
    /** The query could not be answered (blocks could not be gathered or read). */
    public static final int MISS = 2;

    /** Length of one swept-cast substep; shorter motions always resolve in a single substep. */
    private static final double SEGMENT = 4;
    /** Sweeps beyond this travel report no contact. */
    private static final double MAX_CAST = 512;
    /** Thickness of the slab that stands in for a fluid's top surface. */
    private static final double SURFACE = 0.001;

    /** Consultation order for depenetration: upward escape first, downward escape last. */
    private static final int[] PUSH_ORDER = {2, 0, 1, 4, 5, 3};
    private static final double[] PUSH_X = {1, -1, 0, 0, 0, 0};
    private static final double[] PUSH_Y = {0, 0, 1, -1, 0, 0};
    private static final double[] PUSH_Z = {0, 0, 0, 0, 1, -1};

    private static final ThreadLocal<CollisionQuery> LOCAL = ThreadLocal.withInitial(CollisionQuery::new);

    private final BoxBuffer buffer = new BoxBuffer();
    private final CellWalk walk = new CellWalk();
    private final BoxCast.Hit hit = new BoxCast.Hit();
    private final double[] closest = new double[3];
    private final double[] pushes = new double[6];

    // The swept-cast gather box: valid while covered, so segmented casts walk one scene view.
    @Nullable private CollisionScene gatheredScene;
    private double gatheredMinX, gatheredMinY, gatheredMinZ, gatheredMaxX, gatheredMaxY, gatheredMaxZ;

    public static CollisionQuery get() {
        return LOCAL.get();
    }

    /**
     * Drops the reused view so the thread's instance doesn't pin the last scene (and its block source);
     * the scratch buffers keep their capacity.
     */
    public void reset() {
        gatheredScene = null;
    }

    /**
     * Warms the reused block gather to cover a particle's coming motion ahead of the segmented
     * {@link #cast}s. Motions longer than one substep ({@link #SEGMENT}) or scenes with no block layer are
     * left to the per-cast path.
     */
    public void prepare(CollisionScene scene, double cx, double cy, double cz,
                        double hx, double hy, double hz, double dx, double dy, double dz) {
        gatheredScene = null;
        if (scene.blocks == null || scene.blockMask == 0) return;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!(length <= SEGMENT)) return;

        double rx = BoxCast.tolerance(cx);
        double ry = BoxCast.tolerance(cy);
        double rz = BoxCast.tolerance(cz);
        if (length <= 1) {
            // Short motions: grow the box by the motion's length in every direction.
            gather(scene, cx - hx - length - rx, cy - hy - length - ry, cz - hz - length - rz,
                    cx + hx + length + rx, cy + hy + length + ry, cz + hz + length + rz);
            return;
        }
        gather(scene, Math.min(cx, cx + dx) - hx - rx, Math.min(cy, cy + dy) - hy - ry, Math.min(cz, cz + dz) - hz - rz,
                Math.max(cx, cx + dx) + hx + rx, Math.max(cy, cy + dy) + hy + ry, Math.max(cz, cz + dz) + hz + rz);
    }

    private boolean gather(CollisionScene scene, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (gatheredScene == scene && minX >= gatheredMinX && minY >= gatheredMinY && minZ >= gatheredMinZ
                && maxX <= gatheredMaxX && maxY <= gatheredMaxY && maxZ <= gatheredMaxZ)
            return true;
        buffer.clear();
        // Mark the view dead first so an aborted gather can't serve stale covers.
        gatheredScene = null;
        if (!scene.blocks.collect(minX, minY, minZ, maxX, maxY, maxZ, scene.blockMask, scene.blockFilter, buffer))
            return false;
        gatheredScene = scene;
        gatheredMinX = minX; gatheredMinY = minY; gatheredMinZ = minZ;
        gatheredMaxX = maxX; gatheredMaxY = maxY; gatheredMaxZ = maxZ;
        return true;
    }

    /**
     * Sweeps the particle's box along {@code (dx, dy, dz)}. Blocks are swept in substeps of at most
     * {@link #SEGMENT}, stopping at the first substep with a contact; entities and colliders are swept in
     * their own moving frame, using their motion scaled by {@code t1}. Returns {@link #HIT} with
     * {@code out} filled, {@link #MISS} when the blocks could not be gathered, or {@link #NONE} (also for
     * motions longer than {@link #MAX_CAST}).
     */
    public int cast(CollisionScene scene, double cx, double cy, double cz,
                    double hx, double hy, double hz, double dx, double dy, double dz, double t1,
                    @Nullable Exclusion exclusion, Contact out) {
        scene.stats.casts.increment();
        double span = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!(span <= MAX_CAST)) return NONE;
        double bestT = Double.POSITIVE_INFINITY;

        if (span > 0 && scene.blocks != null && scene.blockMask != 0) {
            int steps = span > SEGMENT ? (int) Math.ceil(span / SEGMENT) : 1;
            for (int s = 0; s < steps; s++) {
                double s0 = (double) s / steps;
                double s1 = 1.0 / steps;
                int seg = castBlocks(scene, cx + dx * s0, cy + dy * s0, cz + dz * s0,
                        hx, hy, hz, dx * s1, dy * s1, dz * s1, exclusion, out);
                if (seg == MISS) return MISS;
                if (seg == HIT) {
                    out.t = s0 + out.t * s1; // rescale to the whole motion
                    bestT = out.t;
                    break;
                }
            }
        }

        boolean hasTargets = scene.entities.length != 0 || scene.colliders.length != 0;
        if (!hasTargets) {
            if (bestT == Double.POSITIVE_INFINITY) return NONE;
            scene.stats.contacts.increment();
            return HIT;
        }
        double rx = BoxCast.tolerance(cx), ry = BoxCast.tolerance(cy), rz = BoxCast.tolerance(cz);

        // Entities: sweep in the target's frame (the particle's motion minus the target's), against the
        // target's box moved back by its own motion.
        for (var entityTarget : scene.entities) {
            long id = entityTarget.id() * 4L + 2L;
            if (exclusion != null && exclusion.excluded(id)) continue;
            double mx = entityTarget.motionX() * t1, my = entityTarget.motionY() * t1, mz = entityTarget.motionZ() * t1;
            if (!BoxCast.boxVsBox(cx, cy, cz, hx, hy, hz, dx - mx, dy - my, dz - mz,
                    entityTarget.minX() - mx, entityTarget.minY() - my, entityTarget.minZ() - mz,
                    entityTarget.maxX() - mx, entityTarget.maxY() - my, entityTarget.maxZ() - mz, rx, ry, rz, hit)) continue;
            if (!(hit.t < bestT)) continue;
            // The target's remaining motion after the impact, taken off its end-of-sweep box.
            double descX = -mx * (1 - hit.t), descY = -my * (1 - hit.t), descZ = -mz * (1 - hit.t);
            bestT = hit.t;
            fill(out, hit, (byte) 2, entityTarget.id(), entityTarget.entity(), entityTarget.trigger());
            out.vx = entityTarget.motionX(); out.vy = entityTarget.motionY(); out.vz = entityTarget.motionZ();
            // Contact point: the box's leading face at impact, clamped to the target's box at that time.
            out.px = clamp(cx + dx * hit.t - hit.nx * hx, entityTarget.minX() + descX, entityTarget.maxX() + descX);
            out.py = clamp(cy + dy * hit.t - hit.ny * hy, entityTarget.minY() + descY, entityTarget.maxY() + descY);
            out.pz = clamp(cz + dz * hit.t - hit.nz * hz, entityTarget.minZ() + descZ, entityTarget.maxZ() + descZ);
        }

        // Colliders: the particle is swept as a sphere of the box's largest half extent, in the
        // collider's moving frame.
        double radius = Math.max(hx, Math.max(hy, hz));
        double tol = Math.max(rx, Math.max(ry, rz));
        for (var collider : scene.colliders) {
            long id = collider.index * 4L + 3L;
            if (exclusion != null && exclusion.excluded(id)) continue;
            double mx = collider.mx * t1, my = collider.my * t1, mz = collider.mz * t1;
            // A trigger the particle starts inside is crossed at once.
            if (collider.trigger && collider.contains(cx + mx, cy + my, cz + mz, radius)) hit.set(0, 0, 0, 0);
            else if (!collider.cast(cx + mx, cy + my, cz + mz, radius, dx - mx, dy - my, dz - mz, tol, hit)) continue;
            if (!(hit.t < bestT)) continue;
            bestT = hit.t;
            fill(out, hit, (byte) 3, collider.index, collider.source, collider.trigger);
            out.vx = collider.mx; out.vy = collider.my; out.vz = collider.mz;
            // Contact point: closest point on the collider at impact, moved back by its remaining motion.
            double back = (1 - hit.t);
            collider.closestPoint(cx + mx + (dx - mx) * hit.t, cy + my + (dy - my) * hit.t, cz + mz + (dz - mz) * hit.t,
                    closest);
            out.px = closest[0] - mx * back; out.py = closest[1] - my * back; out.pz = closest[2] - mz * back;
        }

        if (bestT != Double.POSITIVE_INFINITY) {
            scene.stats.contacts.increment();
            return HIT;
        }
        return NONE;
    }

    private int castBlocks(CollisionScene scene, double cx, double cy, double cz, double hx, double hy, double hz,
                           double dx, double dy, double dz, @Nullable Exclusion exclusion, Contact out) {
        double rx = BoxCast.tolerance(cx), ry = BoxCast.tolerance(cy), rz = BoxCast.tolerance(cz);
        if (!gather(scene, Math.min(cx, cx + dx) - hx - rx, Math.min(cy, cy + dy) - hy - ry, Math.min(cz, cz + dz) - hz - rz,
                Math.max(cx, cx + dx) + hx + rx, Math.max(cy, cy + dy) + hy + ry, Math.max(cz, cz + dz) + hz + rz)) {
            scene.stats.misses.increment();
            return MISS;
        }
        scene.stats.boxTests.add(buffer.size);
        double bestT = Double.POSITIVE_INFINITY;
        double[] b = buffer.boxes;
        for (int i = 0, n = 0; i < buffer.size; i++, n += 6) {
            double sy0 = b[n + 1], sy1 = b[n + 4];
            boolean fluid = buffer.kinds[i] == 1;
            if (fluid) {
                // Fluid surfaces: top faces only, only for particles falling onto them from above.
                if (dy >= 0 || cy - hy < sy1 - ry) continue;
                sy0 = sy1 - SURFACE;
            }
            byte kind = fluid ? (byte) 1 : (byte) 0;
            long key = buffer.keys[i];
            if (exclusion != null && exclusion.excluded(key * 4 + kind)) continue;
            if (!BoxCast.boxVsBox(cx, cy, cz, hx, hy, hz, dx, dy, dz, b[n], sy0, b[n + 2], b[n + 3], sy1, b[n + 5],
                    rx, ry, rz, hit)) continue;
            if (fluid && hit.ny != 1) continue;
            if (hit.t >= bestT) continue;
            bestT = hit.t;
            fill(out, hit, kind, key, buffer.payloads[i], false);
            out.px = clamp(cx + dx * hit.t - hit.nx * hx, b[n], b[n + 3]);
            out.py = clamp(cy + dy * hit.t - hit.ny * hy, sy0, sy1); // fluid: surface box; block: axis bound
            out.pz = clamp(cz + dz * hit.t - hit.nz * hz, b[n + 2], b[n + 5]);
        }
        return bestT == Double.POSITIVE_INFINITY ? NONE : HIT;
    }

    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static void fill(Contact out, BoxCast.Hit hit, byte kind, long key, @Nullable Object payload, boolean trigger) {
        out.t = hit.t;
        out.nx = hit.nx;
        out.ny = hit.ny;
        out.nz = hit.nz;
        out.vx = out.vy = out.vz = 0;
        out.kind = kind;
        out.key = key;
        out.payload = payload;
        out.trigger = trigger;
    }

    /**
     * Pushes the box at {@code (cx, cy, cz)} out of overlapping solid blocks and non-trigger colliders,
     * writing the total push vector (zero when already clear) to {@code push}. Up to four iterations:
     * block overlaps are resolved first by trying every push direction of every overlapped box and keeping
     * the one that leaves the fewest overlaps (the shallowest on ties); colliders are consulted only when
     * no block push is needed. Returns false, with {@code push} cleared, when the blocks cannot be
     * gathered, no push fits within {@code maxDepth}, or the box is not clear after four iterations.
     */
    public boolean depenetrate(CollisionScene scene, double cx, double cy, double cz,
                               double hx, double hy, double hz, double dt, double maxDepth, double[] push) {
        push[0] = push[1] = push[2] = 0;
        boolean hasBlocks = scene.blocks != null && (scene.blockMask & BlockBoxSource.BLOCKS) != 0;
        boolean hasColliders = scene.colliders.length != 0;
        if (!hasBlocks && !hasColliders) return true;
        double radius = Math.max(hx, Math.max(hy, hz));
        double total = 0;
        for (int pass = 0; pass <= 4; pass++) {
            double x = cx + push[0], y = cy + push[1], z = cz + push[2];
            double px = BoxCast.tolerance(x), py = BoxCast.tolerance(y), pz = BoxCast.tolerance(z);
            double bestDepth = 0, bx = 0, by = 0, bz = 0;
            if (hasBlocks) {
                if (!gather(scene, x - hx - px, y - hy - py, z - hz - pz, x + hx + px, y + hy + py, z + hz + pz)) {
                    push[0] = push[1] = push[2] = 0;
                    return false;
                }
                if (overlapping(x, y, z, hx, hy, hz, px, py, pz, true) <= 0) {
                    // Clean: skip the push gathers entirely.
                } else {
                    // Regather wide enough to see every box the remaining depth budget can push into.
                    double grow = maxDepth - total;
                    if (!gather(scene, x - hx - px - grow, y - hy - py - grow, z - hz - pz - grow,
                            x + hx + px + grow, y + hy + py + grow, z + hz + pz + grow)) {
                        push[0] = push[1] = push[2] = 0;
                        return false;
                    }
                    // Try each solid box's push in every direction; keep the one that leaves the fewest
                    // overlaps, the shallowest on ties.
                    int bestResidue = Integer.MAX_VALUE;
                    double[] b = buffer.boxes;
                    for (int i = 0, n = 0; i < buffer.size; i++, n += 6) {
                        if (buffer.kinds[i] != 0) continue;
                        if (!BoxCast.pushes(x, y, z, hx, hy, hz, b[n], b[n + 1], b[n + 2], b[n + 3], b[n + 4], b[n + 5], px, py, pz, pushes))
                            continue;
                        for (int axis : PUSH_ORDER) {
                            double candidate = pushes[axis];
                            if (total + candidate > maxDepth || bestResidue == 0 && candidate >= bestDepth)
                                continue;
                            int residue = overlapping(x + PUSH_X[axis] * candidate, y + PUSH_Y[axis] * candidate,
                                    z + PUSH_Z[axis] * candidate, hx, hy, hz, px, py, pz, false);
                            if (residue < bestResidue || residue == bestResidue && candidate < bestDepth) {
                                bestResidue = residue;
                                bestDepth = candidate;
                                bx = PUSH_X[axis]; by = PUSH_Y[axis]; bz = PUSH_Z[axis];
                            }
                        }
                    }
                    if (bestResidue == Integer.MAX_VALUE) {
                        push[0] = push[1] = push[2] = 0;
                        return false;
                    }
                }
            }
            if (bestDepth == 0) {
                // Colliders: the deepest separation that still fits the depth budget wins.
                double tol = Math.max(px, Math.max(py, pz));
                for (var collider : scene.colliders) {
                    // Trigger volumes never displace.
                    if (collider.trigger) continue;
                    double depth = collider.separation(x + collider.mx * dt, y + collider.my * dt, z + collider.mz * dt,
                            radius, tol, hit);
                    if (depth > bestDepth && total + depth <= maxDepth) {
                        bestDepth = depth;
                        bx = hit.nx; by = hit.ny; bz = hit.nz;
                    }
                }
            }
            if (bestDepth == 0) {
                if (total > 0) scene.stats.depenetrations.increment();
                return true;
            }
            if (pass == 4) break;
            total += bestDepth;
            push[0] += bx * bestDepth;
            push[1] += by * bestDepth;
            push[2] += bz * bestDepth;
        }
        // Still overlapping after four iterations: reject and clear the push.
        push[0] = push[1] = push[2] = 0;
        return false;
    }

    private int overlapping(double x, double y, double z, double hx, double hy, double hz, double px, double py, double pz, boolean firstOnly) {
        int count = 0;
        double[] b = buffer.boxes;
        for (int i = 0, n = 0; i < buffer.size; i++, n += 6)
            if (buffer.kinds[i] == 0 && BoxCast.overlaps(x, y, z, hx, hy, hz, b[n], b[n + 1], b[n + 2], b[n + 3], b[n + 4], b[n + 5], px, py, pz))
                if (++count == 1 && firstOnly) return count;
        return count;
    }

    /**
     * Feeds one {@code key * 4 + kind} identity per trigger target that the particle's box touches —
     * a stationary probe, not a swept one.
     */
    public void overlapTriggers(CollisionScene scene, double cx, double cy, double cz,
                                double hx, double hy, double hz, LongConsumer triggers) {
        for (var entity : scene.entities) {
            if (entity.trigger() && cx + hx > entity.minX() && cx - hx < entity.maxX()
                    && cy + hy > entity.minY() && cy - hy < entity.maxY()
                    && cz + hz > entity.minZ() && cz - hz < entity.maxZ())
                triggers.accept(entity.id() * 4L + 2L);
        }
        double radius = Math.max(hx, Math.max(hy, hz));
        for (var collider : scene.colliders) {
            if (collider.trigger && collider.contains(cx, cy, cz, radius))
                triggers.accept(collider.index * 4L + 3L);
        }
    }

    /**
     * Casts a ray from {@code (ox, oy, oz)} to {@code (ex, ey, ez)} through the cell walk, testing each
     * block's shape for the block mode and each pickable fluid's shape for the fluid mode.
     *
     * @return {@link #HIT} ({@code out} filled), {@link #MISS} (no level, or a cell's state could not be
     *     read), or {@link #NONE} (nothing hit along the way)
     */
    public int raycast(CollisionWorld world, double ox, double oy, double oz, double ex, double ey, double ez,
                       ClipContext.Block blockMode, ClipContext.Fluid fluidMode, Contact out) {
        double dx = ex - ox, dy = ey - oy, dz = ez - oz;
        if (dx == 0 && dy == 0 && dz == 0) return NONE;
        Level level = world.level();
        if (level == null) return MISS;
        boolean simple = blockMode == ClipContext.Block.COLLIDER;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        CellWalk cells = walk;
        cells.start(ox, oy, oz, ex, ey, ez);
        int budget = (int) Math.min(1048576.0, Math.abs(dx) + Math.abs(dy) + Math.abs(dz) + 8);
        for (int step = 0; step < budget; step++) {
            int x = cells.x, y = cells.y, z = cells.z;
            pos.set(x, y, z);
            BlockState state = simple ? world.stateAt(x, y, z) : level.getBlockState(pos);
            if (state == null) return MISS;
            double nearest = Double.POSITIVE_INFINITY;
            if (!state.isAir()) {
                double[] shape;
                if (simple) {
                    // Collider mode uses the cached collision boxes; only dynamic shapes ask the level.
                    BlockShape s = BlockShape.of(state);
                    shape = s.dynamic ? BlockShape.at(state, level, pos) : s.boxes;
                } else
                    shape = BlockShape.pack(blockMode.get(state, level, pos, CollisionContext.empty()));
                nearest = rayBoxes(shape, x, y, z, ox, oy, oz, dx, dy, dz, nearest, (byte) 0, pos.asLong(), state, out);
            }
            FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty() && fluidMode.canPick(fluid))
                nearest = rayBoxes(BlockShape.pack(fluid.getShape(level, pos)), x, y, z, ox, oy, oz, dx, dy, dz,
                        nearest, (byte) 1, pos.asLong(), state, out);
            if (nearest != Double.POSITIVE_INFINITY) return HIT;
            if (!cells.next()) return NONE;
        }
        return NONE;
    }

    private double rayBoxes(double[] shape, int x, int y, int z, double ox, double oy, double oz,
                            double dx, double dy, double dz, double nearest, byte kind, long key, Object payload, Contact out) {
        for (int i = 0; i < shape.length; i += 6) {
            if (BoxCast.rayVsBox(ox, oy, oz, dx, dy, dz,
                    x + shape[i], y + shape[i + 1], z + shape[i + 2], x + shape[i + 3], y + shape[i + 4], z + shape[i + 5], hit)
                    && !(hit.t >= nearest)) {
                nearest = hit.t;
                fill(out, hit, kind, key, payload, false);
                out.px = ox + dx * hit.t;
                out.py = oy + dy * hit.t;
                out.pz = oz + dz * hit.t;
            }
        }
        return nearest;
    }

    /**
     * Casts a ray from {@code (ox, oy, oz)} to {@code (ex, ey, ez)} against entity bounding boxes
     * inflated by {@code radius}. The caller's predicate selects which entities count.
     */
    public boolean raycastEntities(Level level, double ox, double oy, double oz, double ex, double ey, double ez,
                                   double radius, Predicate<Entity> filter, Contact out) {
        AABB broad = new AABB(ox, oy, oz, ex, ey, ez).inflate(radius + 1);
        double nearest = Double.POSITIVE_INFINITY;
        double dx = ex - ox, dy = ey - oy, dz = ez - oz;
        for (Entity entity : level.getEntities((Entity) null, broad, filter)) {
            AABB box = entity.getBoundingBox().inflate(radius);
            if (!BoxCast.rayVsBox(ox, oy, oz, dx, dy, dz, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, hit)
                    || hit.t >= nearest) continue;
            nearest = hit.t;
            fill(out, hit, (byte) 2, entity.getId(), entity, false);
            out.px = ox + dx * hit.t;
            out.py = oy + dy * hit.t;
            out.pz = oz + dz * hit.t;
        }
        return nearest != Double.POSITIVE_INFINITY;
    }

    /**
     * Decides whether a tagged contact identity ({@code key * 4 + kind}) should be ignored by a collision
     * query.
     */
    @FunctionalInterface
    public interface Exclusion {
        boolean excluded(long identity);
    }
}
