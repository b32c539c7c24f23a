// Stand-in for the renderer's GPU texture: label, usage bits, format and size, and its GL name (a closed texture's
// name is handed out again, lowest first, as GL does); it holds no pixels, only the values of a depth texture.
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
    private static final java.util.TreeSet<Integer> FREE_NAMES = new java.util.TreeSet<>();
    private static int nextName = 1;
    private final int glId;
    /** A depth texture's values (row by row, mip 0), 0 until cleared or written. */
    private final float[] depth;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depth = format.hasDepthAspect() ? new float[Math.max(1, width) * Math.max(1, height)] : null;
        synchronized (FREE_NAMES) {
            glId = FREE_NAMES.isEmpty() ? nextName++ : FREE_NAMES.pollFirst();
        }
    }

    /** The texture's GL name. */
    public int glId() { return glId; }

    /** The depth values of a depth texture, else null. */
    public float[] depthValues() { return depth; }

    public String getLabel() { return label; }

    public int usage() { return usage; }

    public GpuFormat getFormat() { return format; }

    public int getWidth(int mip) { return Math.max(1, width >> mip); }

    public int getHeight(int mip) { return Math.max(1, height >> mip); }

    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        synchronized (FREE_NAMES) {
            FREE_NAMES.add(glId);
        }
    }
}
