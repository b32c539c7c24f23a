package com.lowdragmc.photon.utils;

import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Reads saved values back into live objects in place, and writes them, the way the objects save themselves.
 */
public final class ValueIONbt {
    private ValueIONbt() {}

    /** A value as it saves itself, under {@code data} (a project gives {@code {data: {fx: {fxData: …}}}}, as its file). */
    public static CompoundTag toTag(Object value, HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        tag.put("data", value instanceof IProject project ? project.serializeNBT(provider)
                : value instanceof IPersistedSerializable serializable ? serializable.serializeNBT(provider)
                : PersistedParser.serializeNBT(value, provider));
        return tag;
    }

    /** Loads {@code data} into {@code target}: through its own reader when it has one, else its persisted fields. */
    public static void fromTag(Object target, HolderLookup.Provider provider, CompoundTag data) {
        if (target instanceof IPersistedSerializable serializable) serializable.deserializeNBT(provider, data);
        else PersistedParser.deserializeNBT(data, target, provider);
    }
}
