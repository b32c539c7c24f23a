package com.lowdragmc.photon.core.mixins.accessor;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the compiled pipeline/shader caches on the GPU backends, referred to by their internal
 * class names.
 */
@Mixin(targets = {"com.mojang.blaze3d.opengl.GlDevice", "com.mojang.blaze3d.vulkan.VulkanDevice"})
public interface DeviceCachesAccessor {

    // Values are typed as Object because the cached entries are backend-specific classes that
    // differ between the GL and Vulkan devices.
    @Accessor("pipelineCache")
    Map<RenderPipeline, Object> photon$pipelineCache();

    @Accessor("shaderCache")
    Map<Object, Object> photon$shaderCache();
}
