// Stand-in for a render pass: takes the pipeline, resources and draws, and records each draw (FrameDraws).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTextureView color;
    @Nullable
    private final GpuTextureView depth;
    @Nullable
    private RenderPipeline pipeline;
    @Nullable
    private GpuBuffer vertices, indices;
    private final Map<String, GpuSampler> samplers = new LinkedHashMap<>();
    private boolean closed;

    RenderPass(String label, GpuTextureView color, @Nullable GpuTextureView depth) {
        this.label = label;
        this.color = color;
        this.depth = depth;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void bindTexture(String name, @Nullable GpuTextureView texture, @Nullable GpuSampler sampler) {
        if (sampler != null) samplers.put(name, sampler);
    }

    /**
     * This stub has an empty body, whereas the real pass binds the slice to the named uniform for
     * the next draws.
     */
    public void setUniform(String name, GpuBufferSlice slice) {}

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        vertices = buffer;
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        indices = buffer;
    }

    /** Draws {@code indexCount} indices of the index buffer over the vertex buffer; a pipeline that does not compile draws nothing. */
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        check();
        if (!compiles()) return;
        if (indices == null || vertices == null) throw new IllegalStateException("No vertex or index buffer set");
        int size = pipeline.getVertexFormat().vertexSize();
        // The baseVertex and firstIndex arguments are ignored here, whereas the real pass starts
        // its draw from those offsets.
        FrameDraws.record(label, pipeline, size == 0 ? 0 : (int) (vertices.size() / size), indexCount, instanceCount, samplers, vertices.data().duplicate());
    }

    /** Draws {@code count} vertices without indices; a pipeline that does not compile draws nothing. */
    public void draw(int first, int count) {
        check();
        if (!compiles()) return;
        FrameDraws.record(label, pipeline, count, 0, 1, samplers, java.nio.ByteBuffer.allocate(0));
    }

    private boolean compiles() {
        return RenderSystem.getDevice().precompilePipeline(pipeline).isValid();
    }

    private void check() {
        if (closed) throw new IllegalStateException("Render pass " + label + " is closed");
        if (pipeline == null) throw new IllegalStateException("No pipeline set in " + label);
        if (vertices != null && vertices.isClosed() || indices != null && indices.isClosed()) throw new IllegalStateException("A buffer is closed");
    }

    @Override
    public void close() { closed = true; }
}
