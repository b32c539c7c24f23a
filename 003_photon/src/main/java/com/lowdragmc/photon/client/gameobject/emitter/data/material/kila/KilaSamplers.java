/*
 * Turns a Kila texture's nearest flag and U/V wrap modes into a sampler from the render system's
 * sampler cache, and supplies a linear clamp-to-edge sampler for gradients.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

/**
 * Samplers for Kila textures, all taken from the render system's sampler cache.
 */
public final class KilaSamplers {
    private KilaSamplers() {};

    public static GpuSampler of(KilaTexture texture) {
        var filter = texture.nearest ? FilterMode.NEAREST : FilterMode.LINEAR;
        // The same filter is passed for both filter arguments, so nearest or linear applies to
        // both.
        return RenderSystem.getSamplerCache().getSampler(address(texture.wrapU), address(texture.wrapV), filter, filter, false);
    }

    public static GpuSampler gradient() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static AddressMode address(KilaTexture.Wrap wrap) {
        // Only a sampled wrap of REPEAT repeats; every other sampled wrap clamps to the edge.
        return wrap.sampled() == KilaTexture.Wrap.REPEAT ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE;
    }
}
