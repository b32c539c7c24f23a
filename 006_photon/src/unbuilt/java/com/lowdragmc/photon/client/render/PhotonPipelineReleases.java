package com.lowdragmc.photon.client.render;

import com.lowdragmc.kilagraph.rendertype.runtime.KGPipelines;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/// Releases everything keyed to a destroyed `RenderPipeline`: KG's cached entries and Photon's
/// OIT set.
final class PhotonPipelineReleases {

    private PhotonPipelineReleases() {}

    /// Must run on the render thread.
    static void release(RenderPipeline pipeline) {
        RenderSystem.assertOnRenderThread();
        KGPipelines.evict(pipeline);
        PhotonOit.release(pipeline);
    }
}
