// Stand-in for LWJGL's off-heap memory helpers, over direct NIO buffers (the real ones need LWJGL's native library).
package org.lwjgl.system;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

public final class MemoryUtil {
    private static final Map<IntBuffer, ByteBuffer> BYTES = new IdentityHashMap<>();

    private MemoryUtil() {}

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
