package com.lowdragmc.photon.client.fx;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * An effect definition: its objects and timeline, and the id it was loaded from.
 */
public class FX {
    private final FXData fxData = new FXData();
    @Nullable
    private Identifier fxLocation;

    public FXData getFxData() {
        return fxData;
    }

    @Nullable
    public Identifier getFxLocation() {
        return fxLocation;
    }

    public void setFxLocation(@Nullable Identifier fxLocation) {
        this.fxLocation = fxLocation;
    }

    /** {@code {fxData: {fxObjects: [...], timeline?}}}; callers add the version before writing a file. */
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var root = new CompoundTag();
        root.put("fxData", fxData.serializeNBT(provider));
        return root;
    }

    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag root) {
        deserializeNBT(provider, root, fxLocation == null ? List.of() : List.of(fxLocation));
    }

    /** Reads the effect; {@code knownAs} are the ids it is loaded under, for instance cycle checks. */
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag root, Collection<Identifier> knownAs) {
        fxData.deserializeNBT(provider, root.getCompoundOrEmpty("fxData"), knownAs);
    }

    /** A new live scene of this effect. */
    public FXRuntime createRuntime() {
        return new FXRuntime(this);
    }

    /** A runtime over the effect's own objects and timeline, not copies of them (as the editor plays what it edits). */
    public FXRuntime createInternalRuntime() {
        return new FXRuntime(this, getFxData());
    }
}
