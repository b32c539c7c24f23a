package com.lowdragmc.photon.client.render;

import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.light.DynamicLightRenderer;
import com.lowdragmc.photon.client.light.PhotonLights;
import com.lowdragmc.photon.client.postfx.PhotonPostFX;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import net.minecraft.client.Camera;
import org.joml.Vector3f;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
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

        /**
         * Queues quads already written in the particle vertex format ({@code quads} of them, camera-relative), drawn
         * with each material of {@code renderer} in its stage; a renderer that blooms asks the frame for bloom.
         */
        public void quads(RendererSetting renderer, String label, ByteBuffer vertices, int quads) {
            if (quads <= 0) return;
            if (renderer.isBloom()) PhotonPostFX.requestBloom();
            var materials = List.copyOf(renderer.getMaterials());
            sink(renderer.createRuntime().effectiveStage()).defer(new PhotonBakeWork.Unit() {
                @Override
                public int weight() {
                    return quads * 4;
                }

                @Override
                public void generate() {}

                @Override
                public void finish(List<DrawJob> out) {
                    GpuBuffer buffer = null;
                    int indices = PrimitiveTopology.QUADS.indexCount(quads * 4);
                    for (MaterialSetting material : materials) {
                        var type = material.getMaterial().getRenderType(material, PrimitiveTopology.QUADS);
                        if (type == null) continue;
                        if (buffer == null) {
                            buffer = RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_VERTEX, vertices);
                            closeAtFrameEnd(buffer);
                        }
                        out.add(new DrawJob(type, buffer, indices));
                    }
                }

                @Override
                public void discard() {}
            });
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
            var depth = PhotonRenderOutput.depth();
            var drawn = new ArrayList<DrawJob>();
            var stacked = new ArrayList<DrawJob>();
            for (DrawJob job : jobs.get(stage)) (StackedDistortion.isStacked(job.type().pipeline()) ? stacked : drawn).add(job);
            if (stage != PhotonStage.DEFERRED) {
                if (!drawn.isEmpty()) draw("Photon " + stage, drawn, color, depth);
                distort(StackedDistortion.INLINE, stacked, color, depth);
                StackedDistortion.INLINE.bend(color, depth);
                return;
            }
            var layer = PhotonFXLayer.acquire(color.texture().getWidth(0), color.texture().getHeight(0));
            if (!drawn.isEmpty()) draw("Photon " + stage, drawn, layer.view(), depth);
            PhotonDeferredLayer.park(layer);
            distort(StackedDistortion.LAYER, stacked, color, depth);
        }

        /** Stacked distortion draws add their offsets into the accumulator of the frame's size. */
        private static void distort(StackedDistortion.Accumulator accumulator, List<DrawJob> stacked, GpuTextureView color, @Nullable GpuTextureView depth) {
            if (stacked.isEmpty() || !StackedDistortion.available()) return;
            var offsets = accumulator.target(color.texture().getWidth(0), color.texture().getHeight(0));
            if (offsets != null) StackedDistortion.withStackBlend(() -> draw("Photon stacked distortion", stacked, offsets, depth));
        }
    }

    /**
     * What draw hooks hand over by render type (lines: position, colour, normal, width); {@link #end} draws it.
     * Positions are handed over in world space and drawn relative to the camera's, as baked particles are.
     */
    public static final class Immediate implements RenderUtils.ImmediateDraw {
        private final Map<RenderType, IntArrayList> vertices = new LinkedHashMap<>();
        private final Vec3 camera;

        public Immediate(Vec3 camera) {
            this.camera = camera;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            var out = vertices.computeIfAbsent(type, t -> new IntArrayList());
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    return add((float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z));
                }

                private VertexConsumer add(float x, float y, float z) {
                    out.add(Float.floatToRawIntBits(x));
                    out.add(Float.floatToRawIntBits(y));
                    out.add(Float.floatToRawIntBits(z));
                    return this;
                }

                @Override
                public VertexConsumer setColor(int argb) {
                    // the vertex colour's bytes are R, G, B, A
                    out.add((argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16);
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    return add(x, y, z);
                }

                @Override
                public VertexConsumer setLineWidth(float width) {
                    out.add(Float.floatToRawIntBits(width));
                    return this;
                }
            };
        }

        /** Draws what was handed over into the current output, a draw per render type. */
        public void end(String label) {
            var color = PhotonRenderOutput.color();
            if (vertices.isEmpty() || color == null) return;
            var jobs = new ArrayList<DrawJob>();
            vertices.forEach((type, ints) -> {
                var bytes = ByteBuffer.allocateDirect(ints.size() * 4).order(ByteOrder.nativeOrder());
                bytes.asIntBuffer().put(ints.toIntArray());
                var buffer = RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_VERTEX, bytes);
                closeAtFrameEnd(buffer);
                var pipeline = type.pipeline();
                jobs.add(new DrawJob(type, buffer, pipeline.getPrimitiveTopology().indexCount(ints.size() * 4 / pipeline.getVertexFormat().vertexSize())));
            });
            draw(label, jobs, color, PhotonRenderOutput.depth());
        }
    }

    private static void draw(String label, List<DrawJob> jobs, GpuTextureView color, @Nullable GpuTextureView depth) {
        var textures = Minecraft.getInstance().getTextureManager();
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> label, color, OptionalInt.empty(), depth, OptionalDouble.empty())) {
            PhotonRenderStats.pass();
            Object bound = null;
            for (DrawJob job : jobs) {
                var pipeline = job.type().pipeline();
                pass.setPipeline(pipeline);
                if (pipeline != bound) PhotonRenderStats.bind();
                bound = pipeline;
                job.type().setup().textures().forEach((name, texture) -> pass.bindTexture(name, textures.getTexture(texture.location()).getTextureView(), texture.sampler().get()));
                pass.setVertexBuffer(0, job.vertices());
                var indices = RenderSystem.getSequentialBuffer(pipeline.getPrimitiveTopology());
                pass.setIndexBuffer(indices.getBuffer(job.indexCount()), indices.type());
                pass.drawIndexed(0, 0, job.indexCount(), 1);
                PhotonRenderStats.draw();
            }
        }
    }

    /** Bytes of {@code quads} quads in the particle vertex format. */
    public static ByteBuffer quadBuffer(int quads) {
        return ByteBuffer.allocateDirect(quads * 4 * DefaultVertexFormat.PARTICLE.vertexSize()).order(ByteOrder.nativeOrder());
    }

    /**
     * One camera-facing quad along a segment (camera-relative ends), its width across the segment and the view,
     * {@code u} along it; colours are ARGB, lit fully.
     */
    public static void ribbon(ByteBuffer out, Vector3f from, Vector3f to, float halfFrom, float halfTo, float uFrom, float uTo, int argbFrom, int argbTo) {
        var along = new Vector3f(to).sub(from);
        var side = along.cross(new Vector3f(from).add(to).mul(0.5f), new Vector3f());
        if (side.lengthSquared() < 1e-12f) side.set(0, 1, 0);
        side.normalize();
        ribbonVertex(out, from, side, -halfFrom, uFrom, 1, argbFrom);
        ribbonVertex(out, from, side, halfFrom, uFrom, 0, argbFrom);
        ribbonVertex(out, to, side, halfTo, uTo, 0, argbTo);
        ribbonVertex(out, to, side, -halfTo, uTo, 1, argbTo);
    }

    private static void ribbonVertex(ByteBuffer out, Vector3f p, Vector3f side, float offset, float u, float v, int argb) {
        out.putFloat(p.x + side.x * offset).putFloat(p.y + side.y * offset).putFloat(p.z + side.z * offset);
        out.putFloat(u).putFloat(v);
        // the vertex colour's bytes are R, G, B, A
        out.putInt((argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16);
        out.putInt(0xF000F0);
    }

    /** Closed once the frame that used it has ended (an upload of this frame). */
    public static void closeAtFrameEnd(GpuBuffer buffer) {
        // the frame's own buffers are what it uploads
        PhotonRenderStats.upload(buffer.size());
        CLOSE_AT_FRAME_END.add(buffer);
    }

    /**
     * After the opaque world: the playing effects bake this frame's draws, and the after-opaque stage runs.
     */
    public static void afterOpaque(Camera camera, float partialTicks, Consumer<Baking> effects) {
        RenderSystem.assertOnRenderThread();
        var baking = new Baking(camera, partialTicks);
        long start = System.nanoTime();
        effects.accept(baking);
        PhotonRenderStats.cpu(PhotonRenderStats.Cpu.EXTRACT, start);
        start = System.nanoTime();
        frame = baking.drain();
        PhotonRenderStats.cpu(PhotonRenderStats.Cpu.PREPARE, start);
        start = System.nanoTime();
        try (var ignored = PhotonRenderOutput.world()) {
            IrisCompat.runWithoutPackPrograms(() -> {
                frame.execute(PhotonStage.AFTER_OPAQUE_FEATURES);
                DynamicLightRenderer.afterOpaque();
            });
        }
        PhotonRenderStats.cpu(PhotonRenderStats.Cpu.RECORD, start);
    }

    /**
     * After the whole level: the last stage, then the deferred stage into the effects layer and its composite (and
     * the layer's distortion), then the post effects and the lit air over all of it.
     */
    public static void afterLevel() {
        if (frame == null) return;
        long start = System.nanoTime();
        try (var ignored = PhotonRenderOutput.world()) {
            IrisCompat.runWithoutPackPrograms(() -> {
                frame.execute(PhotonStage.LAST);
                frame.execute(PhotonStage.DEFERRED);
                PhotonDeferredLayer.compositePending();
                StackedDistortion.LAYER.bend(PhotonRenderOutput.color(), PhotonRenderOutput.depth());
                PhotonPostFX.onLevelStageAfterParticles();
                DynamicLightRenderer.afterParticles();
            });
        }
        PhotonRenderStats.cpu(PhotonRenderStats.Cpu.RECORD, start);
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
        PhotonLights.endFrame();
        PhotonPostFX.endFrame();
        PhotonRenderStats.endFrame();
    }
}
