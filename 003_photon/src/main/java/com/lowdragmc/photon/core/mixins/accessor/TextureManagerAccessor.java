/*
 * Mixin accessor exposing TextureManager's private byPath map of textures keyed by identifier.
 */
package com.lowdragmc.photon.core.mixins.accessor;

import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureManager.class)
public interface TextureManagerAccessor {
    /**
     * Returns the field's own map object, so edits to it affect the manager.
     */
    @Accessor("byPath")
    Map<Identifier, AbstractTexture> photon$byPath();
}
