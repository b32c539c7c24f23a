// Stand-in for LWJGL's off-heap memory helpers, over direct NIO buffers (the real ones need LWJGL's native library).
package org.lwjgl.system;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.nio.IntBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

public final class MemoryUtil {
    private static final Map<IntBuffer, ByteBuffer> BYTES = new IdentityHashMap<>();

    /** Addresses handed out by {@link #memAddress(FloatBuffer)}: each names a copy of the floats it was taken of. */
    private static final Map<Long, ByteBuffer> ADDRESSES = new HashMap<>();
    private static long nextAddress = 0x10000;

    private MemoryUtil() {}

    /** Zeroed direct memory. */
    public static ByteBuffer memCalloc(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    public static void memFree(ByteBuffer buffer) {}

    /** An address of the buffer's remaining floats (here, of a copy of them taken now). */
    public static synchronized long memAddress(FloatBuffer buffer) {
        ByteBuffer bytes = ByteBuffer.allocateDirect(buffer.remaining() * 4).order(ByteOrder.nativeOrder());
        bytes.asFloatBuffer().put(buffer.duplicate());
        long address = nextAddress;
        nextAddress += Math.max(16, bytes.capacity());
        ADDRESSES.put(address, bytes);
        return address;
    }

    /** The {@code size} bytes at an address from {@link #memAddress(FloatBuffer)}. */
    public static synchronized ByteBuffer memByteBuffer(long address, int size) {
        ByteBuffer bytes = ADDRESSES.remove(address);
        if (bytes == null) throw new IllegalArgumentException("Unknown address " + address);
        return bytes.duplicate().limit(size).order(ByteOrder.nativeOrder());
    }

    public static synchronized IntBuffer memAllocInt(int count) {
        ByteBuffer bytes = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder());
        IntBuffer ints = bytes.asIntBuffer();
        BYTES.put(ints, bytes);
        return ints;
    }

    public static synchronized void memFree(IntBuffer buffer) {
        BYTES.remove(buffer);
    }

    /** The bytes of the buffer's remaining ints. */
    public static synchronized ByteBuffer memByteBuffer(IntBuffer buffer) {
        ByteBuffer bytes = BYTES.get(buffer).duplicate().order(ByteOrder.nativeOrder());
        bytes.position(buffer.position() * 4).limit(buffer.limit() * 4);
        return bytes.slice().order(ByteOrder.nativeOrder());
    }
}
