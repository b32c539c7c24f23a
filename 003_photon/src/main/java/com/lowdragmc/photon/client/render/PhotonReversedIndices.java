package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.lwjgl.system.MemoryUtil;

/**
 * Reversed-winding index buffers.
 * <p>
 * Each triangle's (i0, i1, i2) becomes (i0, i2, i1), so back faces rasterize front-facing and back-face culling
 * culls front faces instead.
 */
public final class PhotonReversedIndices {
    /** The largest buffer built so far for a topology; grown (power of two) on demand. */
    private record Sequential(GpuBuffer buffer, int indexCount) {}

    private static final Map<PrimitiveTopology, Sequential> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);

    private PhotonReversedIndices() {}

    /**
     * The shared reversed quad/triangle index buffer for {@code topology}, grown to cover at least
     * {@code indexCount} indices — null for other topologies.
     */
    @Nullable
    public static GpuBuffer sequential(PrimitiveTopology topology, int indexCount) {
        if (topology != PrimitiveTopology.QUADS && topology != PrimitiveTopology.TRIANGLES) 
			return null;

        var current = SEQUENTIAL.get(topology);
        if (current != null && current.indexCount() >= indexCount) return current.buffer();

        int perPrimitive = topology == PrimitiveTopology.QUADS ? 6 : 3; // fan-reversed: (0 2 1, 2 0 3)
        int primitives = Math.max(1, Integer.highestOneBit(Math.max(1, (indexCount + perPrimitive - 1) / perPrimitive - 1)) << 1);
        var indices = MemoryUtil.memAllocInt(primitives * perPrimitive);
        try {
            for (int p = 0; p < primitives; p++) {
                if (topology == PrimitiveTopology.QUADS) {
                    int v = p * 4;
                    indices.put(v).put(v + 2).put(v + 1).put(v + 2).put(v).put(v + 3);
                } else {
                    int v = p * 3;
                    indices.put(v).put(v + 2).put(v + 1);
                }
            }
            indices.flip();
            var buffer = RenderSystem.getDevice().createBuffer(() -> "Photon reversed " + topology + " indices", GpuBuffer.USAGE_INDEX, MemoryUtil.memByteBuffer(indices));
            if (current != null) PhotonWorldRenderState.closeAtFrameEnd(current.buffer());
            SEQUENTIAL.put(topology, new Sequential(buffer, primitives * perPrimitive));
            return buffer;
        } finally {
            MemoryUtil.memFree(indices);
        }
    }

    public static GpuBuffer reverse(String label, IntBuffer triangles) {
        int count = triangles.remaining() / 3 * 3;
        var reversed = MemoryUtil.memAllocInt(count);
        try {
            int base = triangles.position();
            for (int i = 0; i < count; i += 3) {
                // (i0, i2, i1): back faces rasterize front-facing, so back-face culling culls front faces instead
                reversed.put(triangles.get(base + i)).put(triangles.get(base + i + 2)).put(triangles.get(base + i + 1));
            }
            reversed.flip();
            return RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_INDEX, MemoryUtil.memByteBuffer(reversed));
        } finally {
            MemoryUtil.memFree(reversed);
        }
    }
}
