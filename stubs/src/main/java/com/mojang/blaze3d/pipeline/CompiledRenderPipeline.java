// Stand-in for a pipeline as the backend compiled it.
package com.mojang.blaze3d.pipeline;

public interface CompiledRenderPipeline {
    boolean isValid();
}
