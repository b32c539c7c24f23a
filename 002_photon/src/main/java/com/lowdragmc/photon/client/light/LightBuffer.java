/*
 * Keeps one growable GPU buffer for light data, used either as a texel buffer or as a uniform
 * block, and writes CPU-side data into it. upload and uploadBlock both call ensure first. ensure
 * reuses the buffer while it is large enough; otherwise it allocates a larger one and schedules
 * the old one to close at frame end. release closes the buffer at once. Callers should use the
 * buffer or slice returned by the latest call, since growing replaces the field.
 */
package com.lowdragmc.photon.client.light;

import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

final class LightBuffer {
    private final String label;
    private final int usage;
    @Nullable
    private GpuBuffer buffer;

    private LightBuffer(String label, int usage) {
        this.label = label;
        // COPY_DST is added to every usage because each write here goes through writeToBuffer.
        this.usage = usage | GpuBuffer.USAGE_COPY_DST;
    }

    static LightBuffer texels(String label) {
        return new LightBuffer(label, GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER);
    }

    static LightBuffer block(String label) {
        return new LightBuffer(label, GpuBuffer.USAGE_UNIFORM);
    }

    GpuBuffer upload(FloatBuffer floats) {
        int count = floats.remaining();
        // Rounds up to whole 16-byte texels of four floats and never goes below 16 bytes: 5 floats
        // give (5+3)/4*16 = 32 bytes, of which 20 are written.
        int bytes = Math.max(16, (count + 3) / 4 * 16);
        GpuBuffer target = ensure(bytes);
        if (count > 0) {
            var data = MemoryUtil.memByteBuffer(MemoryUtil.memAddress(floats), count * 4);
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(target.slice(0, data.remaining()), data);
        }
        return target;
    }

    GpuBufferSlice uploadBlock(int size, Consumer<Std140Builder> fill) {
        var target = ensure(size);
        // The staging memory is zeroed, so bytes that fill does not write are uploaded as zero.
        // rewind lets the write read from the start, and the finally frees the memory even if fill
        // throws.
        var staging = MemoryUtil.memCalloc(size);
        try {
            fill.accept(Std140Builder.intoBuffer(staging));
            staging.rewind();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(target.slice(0, size), staging);
        } finally {
            MemoryUtil.memFree(staging);
        }
        return target.slice(0, size);
    }

    GpuBuffer current() {
        return ensure(16);
    }

    private GpuBuffer ensure(int bytes) {
        var current = buffer;
        if (current != null && current.size() >= bytes) {
            return current;
        }
        if (current != null) {
            PhotonWorldRenderState.closeAtFrameEnd(current);
        }
        // Grow by at least half the old size so repeated uploads don't reallocate every frame
        long capacity = current == null ? bytes : Math.max((long) bytes, current.size() + (current.size() >> 1));
        buffer = RenderSystem.getDevice().createBuffer(() -> label, usage, capacity);
        // Only a first allocation zeroes its leading 16 bytes, so current() returns defined
        // contents before anything has been uploaded.
        if (current == null) {
            var zeros = MemoryUtil.memCalloc(16);
            try {
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0, 16), zeros);
            } finally {
                MemoryUtil.memFree(zeros);
            }
        }
        return buffer;
    }

    void release() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
