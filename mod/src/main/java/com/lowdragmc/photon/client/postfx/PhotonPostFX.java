package com.lowdragmc.photon.client.postfx;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.render.PhotonFullscreenPass;
import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.lowdragmc.photon.client.render.PhotonBloom;
import com.lowdragmc.photon.client.render.PhotonRenderOutput;

/**
 * The frame's post effects, run over the world once the particles are drawn: bloom, when an effect drawn in the
 * frame asked for it and the config's {@code enableBloom} lets it; then a test effect, if one is set (a fullscreen
 * shader {@code photon:postfx/<name>} drawn over the frame at a strength).
 */
public final class PhotonPostFX {
    private static boolean bloom;
    @org.jetbrains.annotations.Nullable
    private static net.minecraft.resources.Identifier testEffect;
    private static float testStrength;
    @org.jetbrains.annotations.Nullable
    private static com.mojang.blaze3d.pipeline.RenderPipeline testPipeline;

    private PhotonPostFX() {}

    /** An effect of the frame being baked glows. */
    public static void requestBloom() {
        bloom = true;
    }

    /** Whether the frame has post effects to run, even with no effect drawn in the last stage. */
    public static boolean wantsStandaloneExecution() {
        return bloom && PhotonConfig.INSTANCE.enableBloom.get() || testEffect != null;
    }

    /** Runs the post effects over the current output. */
    public static void onLevelStageAfterParticles() {
        var color = PhotonRenderOutput.color();
        if (!wantsStandaloneExecution() || color == null) return;
        if (bloom && PhotonConfig.INSTANCE.enableBloom.get()) {
            PhotonBloom.acquire(color.texture().getWidth(0), color.texture().getHeight(0)).run(color);
        }
        if (testEffect != null) {
            var strength = java.nio.ByteBuffer.allocateDirect(16).order(java.nio.ByteOrder.nativeOrder()).putFloat(0, testStrength);
            var block = com.mojang.blaze3d.systems.RenderSystem.getDevice().createBuffer(() -> "Photon test effect", com.mojang.blaze3d.buffers.GpuBuffer.USAGE_UNIFORM | com.mojang.blaze3d.buffers.GpuBuffer.USAGE_COPY_DST, strength);
            PhotonFullscreenPass.draw("Photon test effect " + testEffect.getPath(), testPipeline, color, pass -> pass.setUniform("PostFxConfig", block.slice()));
            com.lowdragmc.photon.client.render.PhotonWorldRenderState.closeAtFrameEnd(block);
        }
    }

    /** The fragment shader of a test effect by name, e.g. {@code invert}: {@code photon:postfx/<name>}. */
    public static net.minecraft.resources.Identifier parsePath(String name) {
        return Photon.id("postfx/" + name);
    }

    /** Draws the fragment shader over every frame from now on, at the strength (0 to 1) it reads from its block. */
    public static void setTestEffect(net.minecraft.resources.Identifier shader, float strength) {
        testEffect = shader;
        testStrength = strength;
        var builder = PhotonFullscreenPass.builder(shader).withLocation(Photon.id("pipeline/test_" + shader.getPath().replace('/', '_')));
        PhotonPipelines.LayoutBuilder.overSnippet().uniform("PostFxConfig").applyTo(builder);
        testPipeline = builder.build();
    }

    public static void clearTestEffect() {
        testEffect = null;
        testPipeline = null;
    }

    /** The frame's end: the next frame's effects ask anew. */
    public static void endFrame() {
        bloom = false;
    }
}
