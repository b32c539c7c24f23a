package com.lowdragmc.photon.client.collision;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

/**
 * Suppresses repeated reports per contact identity: remembers, for each identity, the tick
 * until which it stays quiet. Not thread-safe.
 */
public final class ContactMemory {

    private static final int PRUNE_MIN = 1024;
    private final Long2LongOpenHashMap quietUntil = new Long2LongOpenHashMap();
    private int pruneAt = PRUNE_MIN;

    public ContactMemory() {
        quietUntil.defaultReturnValue(Long.MIN_VALUE);
    }

    /**
     * Returns {@code false} while the identity is still quiet; otherwise records it as quiet until
     * {@code tick + cooldown} (forever when {@code cooldown <= 0}) and returns {@code true}.
     * Expired entries are pruned once the map reaches its prune threshold.
     */
    public boolean tryReport(long identity, long tick, int cooldown) {
        if (tick < quietUntil.get(identity)) {
            return false;
        }
        quietUntil.put(identity, cooldown > 0 ? tick + cooldown : Long.MAX_VALUE);
        if (quietUntil.size() >= pruneAt) {
            quietUntil.long2LongEntrySet().removeIf(e -> e.getLongValue() <= tick);
            pruneAt = Math.max(PRUNE_MIN, quietUntil.size() * 2);
        }
        return true;
    }

    public void clear() {
        quietUntil.clear();
        pruneAt = PRUNE_MIN;
    }

    int size() {
        return quietUntil.size();
    }
}
