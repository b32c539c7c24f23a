// Stand-in for the renderer's GPU texture: label, usage bits, format and size; it holds no pixels.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width, height;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }

    public int usage() { return usage; }

    public GpuFormat getFormat() { return format; }

    public int getWidth(int mip) { return Math.max(1, width >> mip); }

    public int getHeight(int mip) { return Math.max(1, height >> mip); }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
