// Stand-in for the renderer's command encoder: render passes, buffer writes and texture copies (colour copies move
// nothing; depth values are cleared, copied into buffers and read back through a mapped buffer).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.jetbrains.annotations.Nullable;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor,
                                       @Nullable GpuTextureView depth, OptionalDouble clearDepth) {
        RenderSystem.assertOnRenderThread();
        if (depth != null && clearDepth.isPresent()) clearDepthTexture(depth.texture(), clearDepth.getAsDouble());
        return new RenderPass(label.get(), color, depth);
    }

    public void clearDepthTexture(GpuTexture texture, double value) {
        RenderSystem.assertOnRenderThread();
        if (texture.depthValues() != null) java.util.Arrays.fill(texture.depthValues(), (float) value);
    }

    /** Copies a depth texture's values (floats) into the buffer at the offset, then runs the callback. */
    public void copyTextureToBuffer(GpuTexture texture, com.mojang.blaze3d.buffers.GpuBuffer buffer, long offset, Runnable done, int mip) {
        RenderSystem.assertOnRenderThread();
        var values = texture.depthValues();
        if (values != null) {
            var target = buffer.data().duplicate().order(java.nio.ByteOrder.nativeOrder());
            target.position((int) offset);
            for (float v : values) if (target.remaining() >= Float.BYTES) target.putFloat(v);
        }
        done.run();
    }

    /** A view of the buffer's bytes (native order); closing it unmaps the buffer. */
    public com.mojang.blaze3d.buffers.GpuBuffer.MappedView mapBuffer(com.mojang.blaze3d.buffers.GpuBuffer buffer, boolean read, boolean write) {
        return new com.mojang.blaze3d.buffers.GpuBuffer.MappedView(buffer.data().duplicate().order(java.nio.ByteOrder.nativeOrder()));
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        var target = slice.buffer().data().duplicate();
        target.position((int) slice.offset());
        target.put(data.duplicate());
    }

    public void clearColorTexture(GpuTexture texture, int argb) {
        RenderSystem.assertOnRenderThread();
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mip, int destX, int destY, int sourceX, int sourceY, int width, int height) {
        RenderSystem.assertOnRenderThread();
    }
}
