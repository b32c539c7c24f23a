// Stand-in for the renderer's global state: the render-thread check (the game thread here), the device, the
// sampler cache, the game's fog block and the shared sequential index buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    @Nullable
    private static GpuBuffer fog;

    private RenderSystem() {}

    public static void assertOnRenderThread() {
        if (!Minecraft.getInstance().isSameThread()) throw new IllegalStateException("Not on the render thread: " + Thread.currentThread().getName());
    }

    public static GpuDevice getDevice() { return DEVICE; }

    @Nullable
    public static GpuDevice tryGetDevice() { return DEVICE; }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    /** The game's fog block, as its shaders read it: this stand-in computes no fog, so it holds zeros. */
    public static GpuBufferSlice getShaderFog() {
        if (fog == null) fog = DEVICE.createBuffer(() -> "Fog", GpuBuffer.USAGE_UNIFORM, 64);
        return fog.slice();
    }

    /** The shared index buffer drawing a topology's primitives in order (quads as two triangles). */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        @Nullable
        private GpuBuffer buffer;
        private int indexCount;

        AutoStorageIndexBuffer(PrimitiveTopology topology) { this.topology = topology; }

        /** The buffer, grown to hold at least {@code count} indices. */
        public GpuBuffer getBuffer(int count) {
            assertOnRenderThread();
            if (buffer == null || indexCount < count) {
                int primitives = (count + topology.primitiveIndices - 1) / topology.primitiveIndices;
                ByteBuffer data = ByteBuffer.allocate(primitives * topology.primitiveIndices * 4);
                for (int p = 0; p < primitives; p++) {
                    int v = p * topology.primitiveLength;
                    if (topology == PrimitiveTopology.QUADS) data.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
                    else for (int i = 0; i < topology.primitiveLength; i++) data.putInt(v + i);
                }
                if (buffer != null) buffer.close();
                buffer = DEVICE.createBuffer(() -> "Sequential " + topology + " indices", GpuBuffer.USAGE_INDEX, data.flip());
                indexCount = primitives * topology.primitiveIndices;
            }
            return buffer;
        }

        public VertexFormat.IndexType type() { return VertexFormat.IndexType.INT; }
    }
}
