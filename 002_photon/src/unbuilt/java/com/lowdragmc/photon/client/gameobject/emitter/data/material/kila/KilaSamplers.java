package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.mojang.blaze3d.opengl.GlSampler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;

import org.lwjgl.opengl.GL33C;

/**
 * Builds the {@link GpuSampler}s Kila textures need, including mirrored addressing, which
 * {@link RenderSystem#getSamplerCache()} does not provide.
 */
public final class KilaSamplers {
    /**
     * Key bits: 1 = mirror U, 2 = mirror V, 4 = nearest, 8 = clamp U, 16 = clamp V.
     */
    private static final Map<Integer, GpuSampler> MIRRORED = new HashMap<>();

    private KilaSamplers() {
    }

    /**
     * The sampler matching a texture slot's addressing and filtering.
     */
    public static GpuSampler of(KilaTexture texture) {
        var filter = texture.nearest ? FilterMode.NEAREST : FilterMode.LINEAR;
        var mirrorU = texture.wrapU == KilaTexture.Wrap.MIRROR;
        var mirrorV = texture.wrapV == KilaTexture.Wrap.MIRROR;
        if (mirrorU || mirrorV) {
            // A mirrored axis needs its own sampler; an unmirrored axis next to it keeps its
            // address mode.
            var key = (mirrorU ? 1 : 0) | (mirrorV ? 2 : 0) | (texture.nearest ? 4 : 0)
                    | (!mirrorU && texture.wrapU != KilaTexture.Wrap.REPEAT ? 8 : 0)
                    | (!mirrorV && texture.wrapV != KilaTexture.Wrap.REPEAT ? 16 : 0);
            return MIRRORED.computeIfAbsent(key, k -> mirrored(texture, filter, mirrorU, mirrorV));
        }
        return RenderSystem.getSamplerCache()
                .getSampler(address(texture.wrapU), address(texture.wrapV), filter, filter, false);
    }

    /**
     * The sampler for material gradients.
     * Always {@code CLAMP_TO_EDGE}, so a gradient's last stop does not wrap into its first.
     */
    public static GpuSampler gradient() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static AddressMode address(KilaTexture.Wrap wrap) {
        return wrap == KilaTexture.Wrap.REPEAT || wrap == KilaTexture.Wrap.MIRROR
                ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE;
    }

    /**
     * Creates a sampler with the texture's address modes and, on the OpenGL backend, switches each
     * mirrored axis from {@code GL_REPEAT} to {@code GL_MIRRORED_REPEAT}, since {@link AddressMode}
     * has no mirror value. Other backends get the plain repeating sampler.
     */
    private static GpuSampler mirrored(KilaTexture texture, FilterMode filter, boolean mirrorU, boolean mirrorV) {
        var sampler = RenderSystem.getDevice().createSampler(address(texture.wrapU), address(texture.wrapV),
                filter, filter, 1, OptionalDouble.of(0.0));
        if (sampler instanceof GlSampler gl) {
            if (mirrorU) GL33C.glSamplerParameteri(gl.getId(), GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_MIRRORED_REPEAT);
            if (mirrorV) GL33C.glSamplerParameteri(gl.getId(), GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_MIRRORED_REPEAT);
        }
        return sampler;
    }
}
