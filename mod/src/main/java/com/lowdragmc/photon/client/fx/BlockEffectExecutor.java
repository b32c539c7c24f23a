/*
 * Plays an effect centred on a block. On start, each executor joins a static per-position list,
 * and it leaves that list when its runtime finishes. Unless multiple effects are allowed, start
 * first ends those already playing at that position.
 */
package com.lowdragmc.photon.client.fx;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays an effect at the centre of a block (plus the offset).
 */
public class BlockEffectExecutor extends FXEffectExecutor {
    /** The effects playing at each block. */
    public static final Map<BlockPos, List<BlockEffectExecutor>> CACHE = new HashMap<>();

    public final BlockPos pos;

    public BlockEffectExecutor(FX fx, Level level, BlockPos pos) {
        super(fx, level);
        // An immutable copy, so a mutable position passed in cannot later change the map key.
        this.pos = pos.immutable();
    }

    @Override
    protected Vector3f position() {
        // Adding 0.5 centres the effect: block (2, 64, -3) with no offset gives (2.5, 64.5, -2.5).
        return new Vector3f((float) (pos.getX() + 0.5 + xOffset), (float) (pos.getY() + 0.5 + yOffset), (float) (pos.getZ() + 0.5 + zOffset));
    }

    @Override
    public void start() {
        if (!allowMulti) {
            // Iterates over a copy, because onFinished removes entries from the same list.
            for (BlockEffectExecutor stale : List.copyOf(CACHE.getOrDefault(pos, List.of()))) {
                if (stale.runtime != null) stale.runtime.destroy(true);
                stale.onFinished();
            }
        }
        startRuntime();
        CACHE.computeIfAbsent(pos, p -> new ArrayList<>()).add(this);
    }

    @Override
    protected void onFinished() {
        var list = CACHE.get(pos);
        if (list == null) return;
        list.remove(this);
        // Removes empty lists, so CACHE keeps no entry for positions with nothing playing.
        if (list.isEmpty()) CACHE.remove(pos);
    }
}
