// Stand-in for the renderer's texture formats.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8(false), RGBA16_FLOAT(false), RGBA32_FLOAT(false), DEPTH32(true);

    private final boolean depth;

    GpuFormat(boolean depth) { this.depth = depth; }

    public boolean hasDepthAspect() { return depth; }
}
