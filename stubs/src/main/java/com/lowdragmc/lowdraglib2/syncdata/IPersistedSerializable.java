// Stand-in for the maker library's persisted-object contract: (de)serialises the object's persisted fields.
package com.lowdragmc.lowdraglib2.syncdata;

import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IPersistedSerializable {
    default CompoundTag serializeNBT(HolderLookup.Provider provider) {
        return PersistedParser.serializeNBT(this, provider);
    }

    default void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        PersistedParser.deserializeNBT(tag, this, provider);
    }
}
