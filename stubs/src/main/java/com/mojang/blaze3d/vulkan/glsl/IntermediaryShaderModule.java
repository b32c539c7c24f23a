// Stand-in for the renderer's Vulkan shader module; INVALID is the shared sentinel (no Vulkan backend here).
package com.mojang.blaze3d.vulkan.glsl;

public final class IntermediaryShaderModule implements AutoCloseable {
    public static final IntermediaryShaderModule INVALID = new IntermediaryShaderModule();

    private IntermediaryShaderModule() {}

    @Override
    public void close() {}
}
