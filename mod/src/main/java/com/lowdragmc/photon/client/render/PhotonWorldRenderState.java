package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Consumer;

/**
 * Photon's part of the level's frame. Once the opaque world is drawn, every playing effect bakes its draws into
 * one frame, by stage; each stage's draws then run at its seam, and the frame's buffers are let go at its end.
 */
public final class PhotonWorldRenderState {
    private static final List<GpuBuffer> CLOSE_AT_FRAME_END = new ArrayList<>();
    @Nullable
    private static Frame frame;

    private PhotonWorldRenderState() {}

    /** One draw: a render type over uploaded vertices, drawn with the shared sequential indices. */
    public record DrawJob(RenderType type, GpuBuffer vertices, int indexCount) {}

    /** What an effect bakes into: the view, and a sink per stage for its draws. */
    public static final class Baking {
        public final Camera camera;
        public final float partialTicks;
        private final Map<PhotonStage, PhotonBakeWork.Sink> sinks = new EnumMap<>(PhotonStage.class);

        private Baking(Camera camera, float partialTicks) {
            this.camera = camera;
            this.partialTicks = partialTicks;
        }

        public PhotonBakeWork.Sink sink(PhotonStage stage) {
            return sinks.computeIfAbsent(stage, s -> new PhotonBakeWork.Sink());
        }

        /** Every sink's work in its stage; the deferred stage is finished while its group accumulates. */
        private Frame drain() {
            var jobs = new EnumMap<PhotonStage, List<DrawJob>>(PhotonStage.class);
            var accumulating = PremultipliedBlendPlan.accumulating();
            try {
                for (var entry : sinks.entrySet()) {
                    PremultipliedBlendPlan.setAccumulating(entry.getKey() == PhotonStage.DEFERRED);
                    var out = new ArrayList<DrawJob>();
                    entry.getValue().drainInto(out);
                    if (!out.isEmpty()) jobs.put(entry.getKey(), out);
                }
            } finally {
                PremultipliedBlendPlan.setAccumulating(accumulating);
            }
            return new Frame(jobs);
        }
    }

    /** One frame's baked draws, by stage. */
    public static final class Frame {
        private final Map<PhotonStage, List<DrawJob>> jobs;

        private Frame(Map<PhotonStage, List<DrawJob>> jobs) {
            this.jobs = jobs;
        }

        public boolean hasWork(PhotonStage stage) {
            return jobs.containsKey(stage);
        }

        /**
         * Runs a stage's draws into the current output; the deferred stage draws into the effects layer instead,
         * which is parked for its composite.
         */
        public void execute(PhotonStage stage) {
            var color = PhotonRenderOutput.color();
            if (!hasWork(stage) || color == null) return;
            if (stage != PhotonStage.DEFERRED) {
                draw("Photon " + stage, jobs.get(stage), color, PhotonRenderOutput.depth());
                return;
            }
            var layer = PhotonFXLayer.acquire(color.texture().getWidth(0), color.texture().getHeight(0));
            draw("Photon " + stage, jobs.get(stage), layer.view(), PhotonRenderOutput.depth());
            PhotonDeferredLayer.park(layer);
        }
    }

    private static void draw(String label, List<DrawJob> jobs, GpuTextureView color, @Nullable GpuTextureView depth) {
        var textures = Minecraft.getInstance().getTextureManager();
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> label, color, OptionalInt.empty(), depth, OptionalDouble.empty())) {
            for (DrawJob job : jobs) {
                var pipeline = job.type().pipeline();
                pass.setPipeline(pipeline);
                job.type().setup().textures().forEach((name, texture) -> pass.bindTexture(name, textures.getTexture(texture).getTextureView(), sampler));
                pass.setVertexBuffer(0, job.vertices());
                var indices = RenderSystem.getSequentialBuffer(pipeline.getPrimitiveTopology());
                pass.setIndexBuffer(indices.getBuffer(job.indexCount()), indices.type());
                pass.drawIndexed(0, 0, job.indexCount(), 1);
            }
        }
    }

    /** Closed once the frame that used it has ended. */
    public static void closeAtFrameEnd(GpuBuffer buffer) {
        CLOSE_AT_FRAME_END.add(buffer);
    }

    /**
     * After the opaque world: the playing effects bake this frame's draws, and the after-opaque stage runs.
     */
    public static void afterOpaque(Camera camera, float partialTicks, Consumer<Baking> effects) {
        RenderSystem.assertOnRenderThread();
        var baking = new Baking(camera, partialTicks);
        effects.accept(baking);
        frame = baking.drain();
        try (var ignored = PhotonRenderOutput.world()) {
            frame.execute(PhotonStage.AFTER_OPAQUE_FEATURES);
        }
    }

    /** After the whole level: the last stage, then the deferred stage into the effects layer and its composite. */
    public static void afterLevel() {
        if (frame == null) return;
        try (var ignored = PhotonRenderOutput.world()) {
            frame.execute(PhotonStage.LAST);
            frame.execute(PhotonStage.DEFERRED);
            PhotonDeferredLayer.compositePending();
        }
    }

    /**
     * The frame's end: its buffers are closed, the pipelines released some frames ago are destroyed, and the
     * distortion buffers idle for long are let go.
     */
    public static void endFrame() {
        frame = null;
        PhotonDeferredLayer.discardPending();
        CLOSE_AT_FRAME_END.forEach(GpuBuffer::close);
        CLOSE_AT_FRAME_END.clear();
        PhotonPipelineReleases.endFrame();
        StackedDistortion.endFrame();
    }
}
