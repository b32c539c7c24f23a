// Stand-in only (the renderer draws nothing): what the render passes were asked to draw, frame by frame.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

public final class FrameDraws {
    /** One draw call: the pass it was made in, its pipeline, vertices and indices (0 without indices), instances. */
    public record Draw(String pass, String pipeline, int vertices, int indices, int instances) {
        @Override
        public String toString() {
            return pass + ": " + pipeline + ", " + vertices + " vertices, " + indices + " indices" + (instances != 1 ? ", " + instances + " instances" : "");
        }
    }

    private static List<Draw> current = new ArrayList<>();
    private static List<Draw> last = List.of();
    private static long frames;

    private FrameDraws() {}

    static void record(String pass, RenderPipeline pipeline, int vertices, int indices, int instances) {
        current.add(new Draw(pass, pipeline.getLocation().toString(), vertices, indices, instances));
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
