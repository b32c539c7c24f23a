/*
 * Mixin accessor that reads the archive file behind a pack's shared zip access and sets its
 * failed-to-load flag.
 */
package com.lowdragmc.photon.core.mixins.accessor;

import java.io.File;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.SharedZipFileAccess.class)
public interface SharedZipFileAccessAccessor {
    @Accessor
    File getFile();

    @Accessor
    void setFailedToLoad(boolean failedToLoad);
}
