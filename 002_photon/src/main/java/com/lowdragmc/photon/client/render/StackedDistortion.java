package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.PhotonParticleManager;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.compat.iris.IrisCompositeMode;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Shared engine for stacked distortion: distorters accumulate screen-space offsets into a
 * per-size float target, and a bend pass then displaces the frame by those offsets.
 *
 * <p>Pipelines whose draws feed the accumulators are registered with {@link #mark}. Draws are
 * split between the {@linkplain #INLINE inline} accumulator and the {@linkplain #LAYER layer}
 * accumulator.</p>
 */
public final class StackedDistortion {

    /** Texture usage for the offset and frame-copy buffers: render attachment + sampled. */
    private static final int USAGE = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
    /** Frames an unused size keeps its buffers before they are released. */
    private static final int IDLE_FRAMES = 120;
    /** The blend of stacked-layer distortion draws: their offsets add up. */
    public static final BlendFunction STACK_BLEND = new BlendFunction(SourceFactor.ONE, DestFactor.ONE, SourceFactor.ONE, DestFactor.ONE);

    /**
     * A concurrent set lets mark, unmark and isStacked run from different threads without extra
     * locking.
     */
    private static final Set<RenderPipeline> STACKED = ConcurrentHashMap.newKeySet();
    /** Lazily built pipeline for the bend pass. */
    @Nullable
    private static RenderPipeline bend;
    private static int frame;

    /**
     * One accumulator: per-size offset targets plus the bend pass. {@code INLINE}/{@code LAYER}
     * are two instances so their buffers and clear state stay independent.
     */
    public static final class Accumulator {
        private final String label;
        private final Map<Long, Buffers> bySize = new HashMap<>();

        private Accumulator(String label) {
            this.label = label;
        }

        private static long size(int width, int height) {
            // Width goes in the high 32 bits and height in the low 32; masking height stops sign
            // extension from overwriting the width. For example, 1920x1080 becomes (1920 << 32) |
            // 1080.
            return ((long) width) << 32 | (height & 0xffffffffL);
        }

        /**
         * Offsets target for a framebuffer size (RGBA16F). Cleared the first time it is
         * requested each frame.
         *
         * @return the target view, or null when the float texture cannot be created.
         */
        @Nullable
        public GpuTextureView target(int width, int height) {
            var buffers = bySize.get(size(width, height));
            if (buffers == null) {
                var texture = PhotonFloatTextures.createRgba16f(label, USAGE, width, height);
                if (texture == null) return null;
                buffers = new Buffers(texture, RenderSystem.getDevice().createTextureView(texture));
                bySize.put(size(width, height), buffers);
            }
            buffers.lastUsed = frame;
            // The clear runs only on the first request in a frame, so later distorters at the same
            // size add into the same offsets. Both bend and endFrame reset pending.
            if (!buffers.pending) {
                // The pass is empty; opening it with clear colour 0 zeroes the offsets, and
                // try-with-resources closes it at once.
                try (var ignored = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> label + " clear", buffers.offsetsView, OptionalInt.of(0), null,
                        OptionalDouble.empty())) {
                }
                buffers.pending = true;
            }
            return buffers.offsetsView;
        }

        /**
         * Composites the accumulated offsets onto {@code frame}, sampling snapshot copies of
         * the frame and depth; no-op when nothing was accumulated at this size this frame.
         *
         * @param depth the depth view the distorters consumed.
         */
        public void bend(@Nullable GpuTextureView frame, @Nullable GpuTextureView depth) {
            if (frame == null || depth == null) return;
            int width = frame.texture().getWidth(0);
            int height = frame.texture().getHeight(0);
            var buffers = bySize.get(size(width, height));
            // Nothing asked for a target at this size since the last bend or endFrame, so there is
            // nothing to composite.
            if (buffers == null || !buffers.pending) return;
            // Pending is cleared before the checks below, so a missing engine slice or copy
            // texture drops this frame's offsets. The next target call clears them again.
            buffers.pending = false;
            var engine = PhotonEngineUniforms.currentSlice();
            if (engine == null || !buffers.ensureCopies(label, width, height, depth.texture().getFormat())) return;
            // The bend draws onto the frame it samples, so snapshot the inputs first.
            PhotonFramebufferBlit.color(frame.texture(), buffers.frameCopy, width, height);
            PhotonFramebufferBlit.depth(depth.texture(), buffers.depthCopy, width, height);

            var cache = RenderSystem.getSamplerCache();
            var linear = cache.getClampToEdge(FilterMode.LINEAR);
            var nearest = cache.getClampToEdge(FilterMode.NEAREST);
            PhotonFullscreenPass.draw("Photon stacked distortion bend", bendPipeline(), frame, pass -> {
                // Offsets and depth use nearest filtering so their texels are not blended with
                // neighbours; only the frame colour is sampled linearly.
                pass.bindTexture("DiffuseSampler", buffers.frameCopyView, linear);
                pass.bindTexture("OffsetSampler", buffers.offsetsView, nearest);
                pass.bindTexture("DepthSampler", buffers.depthCopyView, nearest);
                pass.setUniform("PhotonEngine", engine);
            });
        }

        private void endFrame() {
            bySize.values().removeIf(buffers -> {
                // Pending is reset every frame so the first target call of the next frame clears
                // the offsets.
                buffers.pending = false;
                // Buffers are released once 120 or more endFrame calls pass without use. For
                // example, lastUsed 10 is dropped when frame reaches 130.
                if (frame - buffers.lastUsed < IDLE_FRAMES) return false;
                buffers.close();
                return true;
            });
        }
    }

    public static final Accumulator INLINE = new Accumulator("Photon stacked distortion");
    public static final Accumulator LAYER = new Accumulator("Photon stacked distortion (layer)");

    private static final class Buffers {
        final GpuTexture offsets;
        final GpuTextureView offsetsView;
        /** Snapshot copies of the bend's frame and depth inputs. */
        @Nullable GpuTexture frameCopy, depthCopy;
        @Nullable GpuTextureView frameCopyView, depthCopyView;
        boolean pending;
        int lastUsed;

        Buffers(GpuTexture offsets, GpuTextureView offsetsView) {
            this.offsets = offsets;
            this.offsetsView = offsetsView;
        }

        boolean ensureCopies(String label, int width, int height,
                             GpuFormat depthFormat) {
            var device = RenderSystem.getDevice();
            if (frameCopy == null) {
                frameCopy = PhotonFloatTextures.createRgba16f(label + " frame", USAGE, width, height);
                if (frameCopy == null) return false;
                frameCopyView = device.createTextureView(frameCopy);
            }
            // The depth format can differ between calls, so the copy is rebuilt on a mismatch. The
            // frame copy needs no such check because Buffers are keyed by size and it is always
            // RGBA16F.
            if (depthCopy == null || depthCopy.getFormat() != depthFormat) {
                if (depthCopyView != null) depthCopyView.close();
                if (depthCopy != null) depthCopy.close();
                depthCopy = device.createTexture(() -> label + " depth", USAGE, depthFormat, width, height, 1, 1);
                depthCopyView = device.createTextureView(depthCopy);
            }
            return true;
        }

        void close() {
            // Views are closed before the textures they view.
            for (var view : new GpuTextureView[]{offsetsView, frameCopyView, depthCopyView}) {
                if (view != null) view.close();
            }
            for (var texture : new GpuTexture[]{offsets, frameCopy, depthCopy}) {
                if (texture != null) texture.close();
            }
        }
    }

    private StackedDistortion() {}

    /** Fast predicate: can any stacked-distortion pass do work this frame? */
    public static boolean available() {
        if (RenderSystem.tryGetDevice() == null || !PhotonFloatTextures.isSupported()) return false;
        // Outside a shader pack, or in the editor scene, the passes can always run; with a pack
        // they run only in AFTER_PACK composite mode.
        if (!IrisCompat.isUsingShaderPack() || PhotonParticleManager.isEditorSceneRendering()) return true;
        return IrisCompat.compositeMode() == IrisCompositeMode.AFTER_PACK;
    }

    /** Precompiles the bend pipeline. */
    public static void preload() {
        RenderSystem.getDevice().precompilePipeline(bendPipeline());
    }

    /** Marks a pipeline whose draws are stacked distortion. */
    public static RenderPipeline mark(RenderPipeline pipeline) {
        STACKED.add(pipeline);
        return pipeline;
    }

    /** Inverse of {@link #mark}. */
    static void unmark(RenderPipeline pipeline) {
        STACKED.remove(pipeline);
    }

    public static boolean isStacked(RenderPipeline pipeline) {
        return STACKED.contains(pipeline);
    }

    /**
     * Runs a draw with the RGB blend equation set to ADD and the alpha equation set to MAX,
     * restoring ADD for both afterwards.
     */
    static void withStackBlend(Runnable draw) {
        // ADD sums the offsets of overlapping distorters, and MAX keeps the largest alpha. The
        // finally block restores ADD even if the draw throws.
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL20.GL_MAX);
        try {
            draw.run();
        } finally {
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        }
    }

    /** Call once per frame: advances the frame counter and updates both accumulators. */
    public static void endFrame() {
        // The counter advances before the sweep, so lastUsed values from this frame are one
        // behind.
        frame++;
        INLINE.endFrame();
        LAYER.endFrame();
    }

    /** The bend pass pipeline: no blending, writes RGB only. */
    private static RenderPipeline bendPipeline() {
        if (bend == null) {
            var builder = PhotonFullscreenPass.builder(Photon.id("core/kila_stack"))
                    .withLocation(Photon.id("pipeline/kila_stack"))
                    .withColorTargetState(new ColorTargetState(Optional.empty(), 0x7));
            PhotonPipelines.LayoutBuilder.overSnippet()
                    .sampler("DiffuseSampler")
                    .sampler("OffsetSampler")
                    .sampler("DepthSampler")
                    .uniform("PhotonEngine")
                    .applyTo(builder);
            bend = builder.build();
        }
        return bend;
    }
}
