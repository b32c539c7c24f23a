/*
 * Lets other code read the identifier, shader type and defines held by the GL device's nested
 * shader compilation key, through Mixin-generated getters on this interface.
 */
package com.lowdragmc.photon.core.mixins.accessor;

import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for the fields of the GL device's shader compilation key.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlDevice$ShaderCompilationKey")
public interface ShaderKeyAccessor {
    /**
     * Each annotation names its target field, so the getter names can carry the photon$ prefix.
     */
    @Accessor("id")
    Identifier photon$id();

    @Accessor("type")
    ShaderType photon$type();

    @Accessor("defines")
    ShaderDefines photon$defines();
}
