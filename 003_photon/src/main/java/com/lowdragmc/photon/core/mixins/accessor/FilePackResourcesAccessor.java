/*
 * Mixin accessor that reads the shared zip-file handle a FilePackResources instance keeps in a
 * private field.
 */
package com.lowdragmc.photon.core.mixins.accessor;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.class)
public interface FilePackResourcesAccessor {
    @Accessor
    FilePackResources.SharedZipFileAccess getZipFileAccess();
}
