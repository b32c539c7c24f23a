package com.lowdragmc.photon.core.mixins.accessor;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuDeviceBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private GL/Vulkan backend of a live {@link GpuDevice}.
 */
@Mixin(GpuDevice.class)
public interface GpuDeviceAccessor {

    /**
     * When the backend is a GL or Vulkan device, it can be cast to DeviceCachesAccessor.
     */
    @Accessor("backend")
    GpuDeviceBackend photon$backend();
}
