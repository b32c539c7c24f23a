package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.RenderPipelines;

import org.jspecify.annotations.Nullable;

/**
 * Vanilla's OIT resolve, drawn into Photon's HDR draw target instead of the main target.
 *
 * <p>The main colour is copied into the draw target, the resolve and Bloom run there, and the
 * result is composited back into the main colour target.
 */
public final class PhotonOitComposite {

    private PhotonOitComposite() {}

    private static @Nullable RenderPipeline hdrComposite;

    private static boolean reported;

    /// Vanilla's composite pipeline retargeted to Photon's HDR format.
    private static RenderPipeline hdrComposite() {
        if (hdrComposite == null) {
            hdrComposite = RenderPipelines.OIT_COMPOSITE.toBuilder()
                    .withLocation(Photon.id("pipeline/oit_composite_hdr"))
                    .withColorTargetState(0, new ColorTargetState(
                            Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA), PhotonPipelines.HDR_FORMAT,
                            15))
                    .build();
        }
        return hdrComposite;
    }

    public static boolean composite(LevelTargetBundle targets, RenderTarget main) {
        var color = main.getColorTextureView();
        var depth = main.getDepthTextureView();
        if (!PhotonOit.drew() || !PhotonOit.blooms() || color == null || depth == null) {
            // Nothing for Photon to resolve; vanilla's resolve handles the frame.
            return false;
        }

        var transmittance = new GpuTextureView[LevelRenderer.OIT_TRANSMITTANCE_TARGET_COUNT];
        for (int i = 0; i < transmittance.length; i++) {
            transmittance[i] = targets.transmittance.get(i).get().getColorTextureView();
        }
        return composite(
                targets.accumulate.get().getColorTextureView(),
                transmittance,
                targets.depthBounds.get().getColorTextureView(),
                color, depth);
    }

    public static boolean composite(GpuTextureView accumulate, GpuTextureView[] transmittance,
                                    GpuTextureView depthBounds, GpuTextureView color,
                                    GpuTextureView depth) {
        if (!PhotonOit.drew() || !PhotonOit.blooms()) return false;
        PhotonRenderStats.gpuBegin(null);
        try {
            return resolve(accumulate, transmittance, depthBounds, color, depth);
        } catch (RuntimeException e) {
            // Logged once; returning false leaves the frame to vanilla's resolve.
            if (!reported) {
                reported = true;
                Photon.LOGGER.error("Photon's OIT composite failed; vanilla's resolves the frame", e);
            }
            return false;
        } finally {
            PhotonRenderStats.gpuEnd(null);
        }
    }

    private static boolean resolve(GpuTextureView accumulate, GpuTextureView[] transmittance,
                                    GpuTextureView depthBounds, GpuTextureView color,
                                    GpuTextureView depth) {
        var pipeline = PhotonPipelines.compiled(hdrComposite());
        if (pipeline == null) return false;

        // Resolve into Photon's draw target, seeded with the current main colour.
        int width = color.getWidth(0);
        int height = color.getHeight(0);
        var target = PhotonDrawTarget.acquire(width, height);
        target.copyFrom(color, null);

        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Photon OIT composite (HDR)", target.view(), Optional.empty(),
                depth, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("Sampler0", accumulate, sampler);
            for (int i = 0; i < transmittance.length; i++) {
                pass.setUniform("Coeff" + i, transmittance[i], sampler);
            }
            pass.setUniform("DepthBoundsSampler", depthBounds, sampler);
            pass.setPipeline(pipeline);
            pass.draw(3, 1, 0, 0);
        }

        // Bloom runs on the resolved HDR image.
        PhotonBloom.acquire(width, height).run(target.view());

        // Write the result back into the main colour target.
        target.compositeTo(color, null);

        PhotonOit.noteComposited();
        return true;
    }
}
