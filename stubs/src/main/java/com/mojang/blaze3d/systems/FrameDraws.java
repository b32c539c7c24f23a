// Stand-in only (the renderer draws nothing): what the render passes were asked to draw, frame by frame.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FrameDraws {
    /**
     * One draw call: the pass it was made in, its pipeline, vertices and indices (0 without indices), instances, the
     * samplers its textures are bound with, and the bytes of its vertex buffer (empty for a draw without indices).
     */
    public record Draw(String pass, String pipeline, int vertices, int indices, int instances, Map<String, GpuSampler> samplers, ByteBuffer data) {
        /** The {@code x y z} each vertex starts with (zeros without the bytes). */
        public float[] positions() {
            var out = new float[vertices * 3];
            int stride = vertices == 0 ? 0 : data.capacity() / vertices;
            var bytes = data.duplicate().order(ByteOrder.nativeOrder());
            for (int i = 0; i < out.length && stride >= 12; i++) out[i] = bytes.getFloat(i / 3 * stride + i % 3 * 4);
            return out;
        }

        /** The samplers as {@code ", samplers <name> <wrap U>/<wrap V> <min>/<mag filter>, ..."} (empty without textures). */
        public String samplerList() {
            return samplers.isEmpty() ? "" : ", samplers " + samplers.entrySet().stream()
                    .map(e -> e.getKey() + " " + e.getValue().addressU() + "/" + e.getValue().addressV() + " " + e.getValue().minFilter() + "/" + e.getValue().magFilter())
                    .collect(java.util.stream.Collectors.joining(", "));
        }

        @Override
        public String toString() {
            return pass + ": " + pipeline + ", " + vertices + " vertices, " + indices + " indices" + (instances != 1 ? ", " + instances + " instances" : "");
        }
    }

    private static List<Draw> current = new ArrayList<>();
    private static List<Draw> last = List.of();
    private static long frames;

    private FrameDraws() {}

    static void record(String pass, RenderPipeline pipeline, int vertices, int indices, int instances, Map<String, GpuSampler> samplers, ByteBuffer data) {
        current.add(new Draw(pass, pipeline.getLocation().toString(), vertices, indices, instances, new LinkedHashMap<>(samplers), data));
    }

    /** Ends a frame: its draws become the last frame's. */
    public static void endFrame() {
        last = List.copyOf(current);
        current = new ArrayList<>();
        frames++;
    }

    /** The draws of the last finished frame. */
    public static List<Draw> lastFrame() { return last; }

    /** The finished frames so far. */
    public static long frames() { return frames; }
}
