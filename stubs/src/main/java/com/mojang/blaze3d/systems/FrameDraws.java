// Stand-in only (the renderer draws nothing): what the render passes were asked to draw, frame by frame.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FrameDraws {
    /** One draw call: the pass it was made in, its pipeline, vertices and indices (0 without indices), instances, the samplers its textures are bound with. */
    public record Draw(String pass, String pipeline, int vertices, int indices, int instances, Map<String, GpuSampler> samplers) {
        @Override
        public String toString() {
            return pass + ": " + pipeline + ", " + vertices + " vertices, " + indices + " indices" + (instances != 1 ? ", " + instances + " instances" : "") + (samplers.isEmpty() ? "" : ", samplers " + samplers);
        }
    }

    private static List<Draw> current = new ArrayList<>();
    private static List<Draw> last = List.of();
    private static long frames;

    private FrameDraws() {}

    static void record(String pass, RenderPipeline pipeline, int vertices, int indices, int instances, Map<String, GpuSampler> samplers) {
        current.add(new Draw(pass, pipeline.getLocation().toString(), vertices, indices, instances, new LinkedHashMap<>(samplers)));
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
