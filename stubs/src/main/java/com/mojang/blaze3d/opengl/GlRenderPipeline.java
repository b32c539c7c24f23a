// Stand-in for a GL-compiled pipeline: valid when its program linked.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import org.jetbrains.annotations.Nullable;

public record GlRenderPipeline(RenderPipeline info, @Nullable GlProgram program) implements CompiledRenderPipeline {
    @Override
    public boolean isValid() { return program != null; }
}
