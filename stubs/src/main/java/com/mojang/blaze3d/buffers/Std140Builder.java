// Stand-in for the renderer's std140 uniform block writer: values laid out with std140 alignment into a buffer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) { return new Std140Builder(buffer); }

    /**
     * Rounds the absolute position up, 20 to 32 for 16; the game's builder counts from the
     * buffer's start.
     */
    private Std140Builder align(int alignment) {
        int position = buffer.position();
        buffer.position((position + alignment - 1) / alignment * alignment);
        return this;
    }

    public Std140Builder putFloat(float value) {
        align(4).buffer.putFloat(value);
        return this;
    }

    public Std140Builder putInt(int value) {
        align(4).buffer.putInt(value);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16).buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }
}
