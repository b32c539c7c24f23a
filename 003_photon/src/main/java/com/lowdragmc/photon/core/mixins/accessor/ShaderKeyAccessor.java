package com.lowdragmc.photon.core.mixins.accessor;

import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the identity of a backend shader-compilation key — its source id, stage and define values —
 * for both the GL and the Vulkan key records.
 */
@Mixin(targets = {
        "com.mojang.blaze3d.opengl.GlDevice$ShaderCompilationKey",
        "com.mojang.blaze3d.vulkan.VulkanDevice$ShaderCompilationKey"
})
public interface ShaderKeyAccessor {

    // One interface serves both key records, so the fields id, type and defines must keep these
    // names in both the GL and Vulkan classes.
    @Accessor("id")
    Identifier photon$id();

    @Accessor("type")
    ShaderType photon$type();

    @Accessor("defines")
    ShaderDefines photon$defines();
}
