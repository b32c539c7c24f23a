// Stand-in for the maker library's editor project: what an editor opens, edits and saves.
package com.lowdragmc.lowdraglib2.editor.project;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IProject {
    ProjectType getProjectType();

    CompoundTag serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag);
}
