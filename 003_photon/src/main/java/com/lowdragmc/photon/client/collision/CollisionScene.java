package com.lowdragmc.photon.client.collision;

import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.Nullable;

/**
 * A cached view of the world for collision queries: the block layer plus the resolved entity and
 * collider targets, with shared query counters in {@link #stats}.
 */
public final class CollisionScene {
    public static final double MAX_TARGET_MOTION = 4;

    public static final EntityTarget[] NO_ENTITIES = new EntityTarget[0];
    public static final ColliderTarget[] NO_COLLIDERS = new ColliderTarget[0];

    /** The world block layer; {@code null} contributes nothing. */
    @Nullable public final BlockBoxSource blocks;
    /** Layer bits passed to the block source. No bits = no layer. */
    public final int blockMask;
    /** Filter passed to {@link BlockBoxSource#collect}. */
    @Nullable public final BlockFilter blockFilter;
    public final EntityTarget[] entities;
    public final ColliderTarget[] colliders;
    public final Stats stats;
    public final boolean hasTriggers;
    public final boolean hasMovingTargets;

    public CollisionScene(@Nullable BlockBoxSource blocks, int blockMask, @Nullable BlockFilter blockFilter,
                          EntityTarget[] entities, ColliderTarget[] colliders, Stats stats) {
        this.blocks = blocks;
        this.blockMask = blockMask;
        this.blockFilter = blockFilter;
        this.entities = entities;
        this.colliders = colliders;
        this.stats = stats;
        boolean triggers = false, moving = false;
        for (var target : entities) {
            triggers |= target.trigger();
            moving |= target.motionX() != 0 || target.motionY() != 0 || target.motionZ() != 0;
        }
        for (var target : colliders) {
            triggers |= target.trigger;
            moving |= target.mx != 0 || target.my != 0 || target.mz != 0;
        }
        this.hasTriggers = triggers;
        this.hasMovingTargets = moving;
    }

    /**
     * A cached entity target by its entity id — same linear scan as {@link #targetOf}, for callers that
     * hold the id rather than the tagged identity.
     */
    @Nullable public EntityTarget entity(int id) {
        for (var target : entities)
            if (target.id() == id) return target;
        return null;
    }

    /**
     * A cached collider target by its {@code ColliderTarget.index}.
     */
    @Nullable public ColliderTarget collider(long index) {
        for (var target : colliders)
            if (target.index == index) return target;
        return null;
    }

    /**
     * The target object behind a tagged identity ({@code key * 4 + kind}) — the entity for entity
     * identities, the collider's source for collider identities — or {@code null} when the target is not
     * in this scene. Linear scan over the cached targets.
     */
    @Nullable public Object targetOf(long identity) {
        long key = identity >> 2;
        int kind = (int) (identity & 3);
        if (kind == 2) {
            for (var target : entities)
                if (target.id() == key) return target.entity();
        } else if (kind == 3) {
            for (var target : colliders)
                if (target.index == key) return target.source;
        }
        return null;
    }

    /**
     * Query counters: casts issued, block boxes tested, resolved contacts, depenetration pushes, and
     * failed block gathers.
     */
    public static final class Stats {
        public final LongAdder casts = new LongAdder();
        public final LongAdder boxTests = new LongAdder();
        public final LongAdder contacts = new LongAdder();
        public final LongAdder depenetrations = new LongAdder();
        public final LongAdder misses = new LongAdder();

        public void reset() {
            casts.reset();
            boxTests.reset();
            contacts.reset();
            depenetrations.reset();
            misses.reset();
        }
    }
}
