// Stand-in for the renderer's device: buffers, textures, command encoders and pipeline compilation, over its
// backend (the stand-in GL device). Nothing reaches a GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    private final GpuDeviceBackend backend = new GlDevice();

    /** The stand-in device, on its GL backend. */
    public DeviceInfo getDeviceInfo() { return new DeviceInfo("stand-in renderer (draws recorded, nothing drawn)", "OpenGL"); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, (int) size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        buffer.data().put(data.duplicate()).flip();
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depth, int mips) {
        return new GpuTexture(label.get(), usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    /** Compiles the pipeline (once; the backend caches it) and says whether it is usable. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return backend.precompilePipeline(pipeline);
    }

    /** Drops the compiled pipelines and shaders, as a shader reload does. */
    public void clearPipelineCache() {
        backend.clearPipelineCache();
    }
}
