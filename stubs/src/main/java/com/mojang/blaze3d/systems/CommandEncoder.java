// Stand-in for the renderer's command encoder: render passes, buffer writes and texture copies (copies move nothing).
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
        return new RenderPass(label.get(), color, depth);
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
