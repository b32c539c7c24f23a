package com.lowdragmc.photon.core.mixins;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.photon.client.PhotonShaders;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceMixin {

    @Shadow
    @Final
    @Nullable
    public Uniform SCREEN_SIZE;

    /**
     * Reports each created shader instance to Photon.
     */
    @Inject(method = "<init>(Lnet/minecraft/server/packs/resources/ResourceProvider;Lnet/minecraft/resources/ResourceLocation;Lcom/mojang/blaze3d/vertex/VertexFormat;)V", at = @At("TAIL"), require = 0)
    private void photon$countCreated(CallbackInfo ci) {
        PhotonShaders.onShaderInstanceCreated();
    }

    /**
     * When drawing into a UI surface other than the main window, the {@code ScreenSize} uniform is set
     * to that surface's framebuffer size instead of the main window's. Lines are left unchanged.
     */
    @Inject(method = "setDefaultUniforms", at = @At("TAIL"))
    private void photon$screenSizeOfSurface(VertexFormat.Mode mode, Matrix4f frustumMatrix, Matrix4f projectionMatrix, Window window, CallbackInfo ci) {
        // Shaders that don't declare ScreenSize have no uniform to set.
        if (SCREEN_SIZE == null) return;
        if (mode == VertexFormat.Mode.LINES || mode == VertexFormat.Mode.LINE_STRIP) return;
        var surface = UISurface.current();
        // On the main window the vanilla value is kept.
        if (surface.isMainWindow()) return;
        SCREEN_SIZE.set(surface.framebufferWidth(), surface.framebufferHeight());
    }

}
