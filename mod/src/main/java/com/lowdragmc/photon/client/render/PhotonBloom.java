package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonConfig;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.jetbrains.annotations.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The bloom pass over HDR colour: what is brighter than the threshold is kept at half size, blurred down a chain of
 * halved targets and back up, and added onto the colour at the config's {@code bloomIntensity}.
 */
public final class PhotonBloom {
    private static final int USAGE = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
    /** Halved targets of the chain. */
    private static final int LEVELS = 3;
    /** Colour above this (in HDR units) blooms. */
    private static final float THRESHOLD = 1;
    private static final String[] STEPS = {"prefilter", "downsample", "upsample", "composite"};
    private static final RenderPipeline[] PIPELINES = new RenderPipeline[STEPS.length];
    @Nullable
    private static PhotonBloom shared;
    @Nullable
    private static GpuBuffer settings;

    private final int width, height;
    private final GpuTexture[] textures = new GpuTexture[LEVELS];
    private final GpuTextureView[] views = new GpuTextureView[LEVELS];

    private PhotonBloom(int width, int height) {
        this.width = width;
        this.height = height;
        var device = RenderSystem.getDevice();
        for (int i = 0; i < LEVELS; i++) {
            textures[i] = device.createTexture(() -> "Photon bloom", USAGE, GpuFormat.RGBA16_FLOAT,
                    Math.max(1, width >> i + 1), Math.max(1, height >> i + 1), 1, 1);
            views[i] = device.createTextureView(textures[i]);
        }
    }

    /** The bloom chain for a target size. */
    public static PhotonBloom acquire(int width, int height) {
        if (shared == null || shared.width != width || shared.height != height) {
            if (shared != null) shared.close();
            shared = new PhotonBloom(width, height);
        }
        return shared;
    }

    /** Compiles the bloom passes ahead of the first frame that needs them. */
    public static void preload() {
        for (int i = 0; i < STEPS.length; i++) RenderSystem.getDevice().precompilePipeline(pipeline(i));
    }

    /** Blooms {@code color} in place. */
    public void run(GpuTextureView color) {
        var device = RenderSystem.getDevice();
        if (settings == null) settings = device.createBuffer(() -> "Photon bloom settings", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 16);
        var data = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder())
                .putFloat(THRESHOLD).putFloat(PhotonConfig.INSTANCE.bloomIntensity.get().floatValue()).putFloat(0).putFloat(0).flip();
        device.createCommandEncoder().writeToBuffer(settings.slice(), data);
        step(0, color, views[0]);
        for (int i = 1; i < LEVELS; i++) step(1, views[i - 1], views[i]);
        for (int i = LEVELS - 1; i > 0; i--) step(2, views[i], views[i - 1]);
        step(3, views[0], color);
    }

    private void step(int step, GpuTextureView source, GpuTextureView target) {
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        var block = settings.slice();
        PhotonFullscreenPass.draw("Photon bloom " + STEPS[step], pipeline(step), target, pass -> {
            pass.bindTexture("InSampler", source, sampler);
            pass.setUniform("BloomConfig", block);
        });
    }

    /** One shader, one define a step; the way back up and the composite add onto their target. */
    private static RenderPipeline pipeline(int step) {
        if (PIPELINES[step] == null) {
            var builder = PhotonFullscreenPass.builder(Photon.id("core/bloom"))
                    .withLocation(Photon.id("pipeline/bloom_" + STEPS[step]))
                    .withShaderDefine("BLOOM_" + STEPS[step].toUpperCase(java.util.Locale.ROOT));
            if (step >= 2) builder.withColorTargetState(new ColorTargetState(new BlendFunction(SourceFactor.ONE, DestFactor.ONE)));
            PhotonPipelines.LayoutBuilder.overSnippet().sampler("InSampler").uniform("BloomConfig").applyTo(builder);
            PIPELINES[step] = builder.build();
        }
        return PIPELINES[step];
    }

    private void close() {
        for (int i = 0; i < LEVELS; i++) {
            views[i].close();
            textures[i].close();
        }
    }
}
