package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import org.jetbrains.annotations.Nullable;

/**
 * The bloom pass over HDR effect colour.
 */
public final class PhotonBloom {
    @Nullable
    private static RenderPipeline pipeline;

    private PhotonBloom() {}

    /** Compiles the bloom pass ahead of the first frame that needs it. */
    public static void preload() {
        if (pipeline == null) {
            var builder = PhotonFullscreenPass.builder(Photon.id("core/bloom")).withLocation(Photon.id("pipeline/bloom"));
            PhotonPipelines.LayoutBuilder.overSnippet().sampler("InSampler").uniform("PhotonEngine").applyTo(builder);
            pipeline = builder.build();
        }
        RenderSystem.getDevice().precompilePipeline(pipeline);
    }
}
