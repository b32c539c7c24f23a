package com.lowdragmc.photon.core.mixins.accessor;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin generates the getter for the zipFileAccess field, inferred from the method name.
 */
@Mixin(FilePackResources.class)
public interface FilePackResourcesAccessor {

    /**
     * Exposes the shared .zip reference held by the resource pack.
     * @see net.minecraft.server.packs.FilePackResources.SharedZipFileAccess
     */
    @Accessor
    FilePackResources.SharedZipFileAccess getZipFileAccess();
}
