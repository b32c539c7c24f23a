/*
 * Mixin accessor interface that exposes the light texture's pixel image to other code.
 */
package com.lowdragmc.photon.core.mixins.accessor;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LightTexture.class)
public interface LightTextureAccessor {

    @Accessor
    NativeImage getLightPixels();

}
