// Stand-in for the renderer's device backend (GL or Vulkan) behind GpuDevice.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public interface GpuDeviceBackend {
    CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline);

    void clearPipelineCache();
}
