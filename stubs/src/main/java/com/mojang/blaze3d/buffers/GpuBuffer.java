// Stand-in for the renderer's GPU buffer: its label, usage bits and size; the bytes written to it are kept.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_HINT_CLIENT_STORAGE = 4;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;
    public static final int USAGE_UNIFORM_TEXEL_BUFFER = 256;

    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocate(size);
    }

    public String getLabel() { return label; }

    public int usage() { return usage; }

    public long size() { return data.capacity(); }

    /** The bytes the buffer holds (stand-in only). */
    public ByteBuffer data() { return data; }

    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }

    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }

    /** A mapped range of the buffer. */
    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {}
    }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
