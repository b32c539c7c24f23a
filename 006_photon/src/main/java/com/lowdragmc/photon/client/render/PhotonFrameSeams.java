package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.light.DynamicLightRenderer;
import com.lowdragmc.photon.client.postfx.PhotonPostFX;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * The frame's seams, written once and shared. Photon draws between the
 * renderer's own passes - after the opaque world, and after everything
 * translucent - both for the world and for every projected scene. The seams
 * run Photon's work with Iris's pack programs turned off.
 *
 * <p>A seam only breaks the pass when it has work, so an unwanted seam leaves
 * the pass untouched.</p>
 *
 * <p>Frames are collected here while a view is being prepared, and each seam
 * executes the collected frames' stage.</p>
 */
public final class PhotonFrameSeams {

    /// One render target's worth of this frame: the world, or a projected
    /// scene that is drawn into its own color and depth.
    public static final class View {
        private final List<PhotonWorldRenderState.Frame> frames = new ArrayList<>();
        private final boolean world;
        @Nullable private final GpuTextureView color;
        @Nullable private final GpuTextureView depth;
        private boolean preparing;
        // whether this scene is allowed to prepare order-independent
        // transparency
        private boolean oit;

        private View(boolean world, @Nullable GpuTextureView color, @Nullable GpuTextureView depth) {
            this.world = world;
            this.color = color;
            this.depth = depth;
        }

        private PhotonRenderOutput.Scope output() {
            return world || color == null ? PhotonRenderOutput.world() : PhotonRenderOutput.push(color, depth);
        }
    }

    private static final View WORLD = new View(true, null, null);

    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    // the open projected scenes, innermost first
    private static final ArrayDeque<View> SCENES = new ArrayDeque<>();

    private PhotonFrameSeams() {}

    /**
     * The world half of this frame.
     */
    public static View world() {
        return WORLD;
    }

    /// Whether Photon may prepare order-independent transparency for the
    /// render target being prepared: for the world whenever OIT is active,
    /// for a scene only if it was prepared with OIT allowed and OIT is enabled.
    public static boolean isPreparingOit() {
        if (WORLD.preparing) return PhotonOit.active();
        var scene = SCENES.peek();
        return scene != null && scene.preparing && scene.oit && PhotonOit.enabled();
    }

    /**
     * Open a seamed scope over a projected scene and push its output. Closing
     * the scope pops the output, ends the view and removes the scene.
     */
    public static PhotonRenderOutput.Scope beginScene(GpuTextureView color, @Nullable GpuTextureView depth) {
        var view = new View(false, color, depth);
        SCENES.push(view);
        var output = PhotonRenderOutput.push(color, depth);
        return () -> {
            output.close();
            endView(view);
            SCENES.remove(view);
        };
    }

    /**
     * The scene currently open, if any.
     */
    @Nullable
    public static View currentScene() {
        return SCENES.peek();
    }

    /**
     * Bound around the calls that collect a view's frames.
     */
    public static void beginPrepare(View view) {
        beginPrepare(view, false);
    }

    /**
     * {@code oit} declares whether the view may prepare order-independent
     * transparency.
     */
    public static void beginPrepare(View view, boolean oit) {
        view.frames.clear();
        view.preparing = true;
        view.oit = oit;
    }

    /**
     * Stops collecting; the collected frames stay for the seams.
     */
    public static void endPrepare(View view) {
        view.preparing = false;
    }

    /**
     * Stops collecting and drops the collected frames.
     */
    public static void endView(View view) {
        view.preparing = false;
        view.frames.clear();
    }

    /**
     * Route a frame to the view being collected, if any.
     * @return whether a view took it
     */
    public static boolean claim(PhotonWorldRenderState.Frame frame) {
        var view = WORLD.preparing ? WORLD : null;
        if (view == null) {
            var scene = SCENES.peek();
            if (scene != null && scene.preparing) view = scene;
        }
        if (view == null) return false;
        if (!view.frames.contains(frame)) view.frames.add(frame);
        return true;
    }

    /**
     * Whether the after-opaque seam has any work. The world also counts
     * dynamic light work and a demanded opaque depth capture.
     */
    public static boolean wantsAfterOpaque(View view) {
        for (var frame : view.frames) {
            if (frame.hasWork(PhotonStage.AFTER_OPAQUE_FEATURES)) return true;
        }
        return view.world && (DynamicLightRenderer.wantsAfterOpaque() || OpaqueDepthCapture.isDemanded());
    }

    /**
     * Whether the after-translucent seam has any work.
     */
    public static boolean wantsAfterTranslucent(View view) {
        for (var frame : view.frames) {
            if (frame.hasWork(PhotonStage.LAST)) return true;
        }
        // post-FX and particle-stage lights only run for the world
        return view.world && (PhotonPostFX.wantsStandaloneExecution() || DynamicLightRenderer.wantsAfterParticles());
    }

    /**
     * The after-opaque stage, plus the world's post-opaque jobs and the
     * frames' OIT preparation.
     */
    public static void afterOpaque(View view) {
        PhotonRenderStats.gpuBegin(null);
        guarded(() -> {
            try (var ignored = view.output()) {
                IrisCompat.runWithoutPackPrograms(() -> {
                    for (var frame : view.frames) frame.execute(PhotonStage.AFTER_OPAQUE_FEATURES);
                    if (view.world) {
                        DynamicLightRenderer.afterOpaque();
                        OpaqueDepthCapture.capture();
                    }
                    for (var frame : view.frames) frame.prepareOit();
                });
            }
        });
        PhotonRenderStats.gpuEnd(null);
    }

    /// The last stage, plus the world's post-FX and particle-stage lights.
    public static void afterTranslucent(View view) {
        PhotonRenderStats.gpuBegin(null);
        guarded(() -> {
            try (var ignored = view.output()) {
                IrisCompat.runWithoutPackPrograms(() -> {
                    for (var frame : view.frames) frame.execute(PhotonStage.LAST);
                    if (view.world) {
                        PhotonPostFX.onLevelStageAfterParticles();
                        DynamicLightRenderer.afterParticles();
                    }
                });
            }
        });
        PhotonRenderStats.gpuEnd(null);
    }

    private static void guarded(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            // logged once per distinct message and type
            if (REPORTED.add(e.getMessage() + e.getClass())) {
                Photon.LOGGER.error("Photon failed drawing at a frame seam", e);
            }
        }
    }

    /**
     * Split a pass for the after-opaque stage, or hand the pass back untouched
     * if nothing would draw.
     */
    public static RenderPass splitAfterOpaque(View view, RenderPass pass, GpuTextureView color, @Nullable GpuTextureView depth, String label) {
        if (!wantsAfterOpaque(view)) return pass;
        pass.close();
        afterOpaque(view);
        return reopen(color, depth, label);
    }

    /// The twin of [#splitAfterOpaque] for the translucent seam.
    public static RenderPass splitAfterTranslucent(View view, RenderPass pass, GpuTextureView color, @Nullable GpuTextureView depth, String label) {
        if (!wantsAfterTranslucent(view)) return pass;
        pass.close();
        afterTranslucent(view);
        return reopen(color, depth, label);
    }

    /**
     * A fresh pass over the same targets and label, with the default uniforms
     * bound.
     */
    public static RenderPass reopen(GpuTextureView color, @Nullable GpuTextureView depth, String label) {
        var pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> label, color, Optional.empty(), depth, OptionalDouble.empty());
        RenderSystem.bindDefaultUniforms(pass);
        return pass;
    }
}
