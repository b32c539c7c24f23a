package com.lowdragmc.photon.utils;

import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Reads saved values back into live objects in place, the way the objects save themselves.
 */
public final class ValueIONbt {
    private ValueIONbt() {}

    /** Loads {@code data} into {@code target}: through its own reader when it has one, else its persisted fields. */
    public static void fromTag(Object target, HolderLookup.Provider provider, CompoundTag data) {
        if (target instanceof IPersistedSerializable serializable) serializable.deserializeNBT(provider, data);
        else PersistedParser.deserializeNBT(data, target, provider);
    }
}
