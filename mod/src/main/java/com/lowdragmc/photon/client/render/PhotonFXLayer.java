package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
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
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/**
 * The effects layer: a target the deferred draws accumulate into (premultiplied colour, coverage alpha), then
 * composited over the frame in one pass.
 */
public final class PhotonFXLayer {
    private static final int USAGE = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
    @Nullable
    private static RenderPipeline composite;
    @Nullable
    private static PhotonFXLayer shared;

    private final GpuTexture texture;
    private final GpuTextureView view;

    private PhotonFXLayer(int width, int height) {
        var device = RenderSystem.getDevice();
        texture = device.createTexture(() -> "Photon FX layer", USAGE, GpuFormat.RGBA16_FLOAT, width, height, 1, 1);
        view = device.createTextureView(texture);
    }

    /** The layer for a target size, cleared to transparent. */
    static PhotonFXLayer acquire(int width, int height) {
        if (shared == null || shared.texture.getWidth(0) != width || shared.texture.getHeight(0) != height) {
            if (shared != null) shared.close();
            shared = new PhotonFXLayer(width, height);
        }
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(shared.texture, 0);
        return shared;
    }

    /** Compiles the composite ahead of the first frame that needs it. */
    public static void preload() {
        RenderSystem.getDevice().precompilePipeline(compositePipeline());
    }

    GpuTextureView view() {
        return view;
    }

    /**
     * Composites the layer over {@code color}. Unless {@code keep}, the layer is cleared afterwards, so that what it
     * holds is composited once.
     */
    public void compositeTo(GpuTextureView color, boolean keep) {
        PhotonFullscreenPass.draw("Photon FX layer composite", compositePipeline(), color,
                pass -> pass.bindTexture("InSampler", view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)));
        if (!keep) RenderSystem.getDevice().createCommandEncoder().clearColorTexture(texture, 0);
    }

    private void close() {
        view.close();
        texture.close();
    }

    private static RenderPipeline compositePipeline() {
        if (composite == null) {
            var builder = PhotonFullscreenPass.builder(Identifier.withDefaultNamespace("core/blit_screen"))
                    .withLocation(Photon.id("pipeline/fx_layer_composite"))
                    .withColorTargetState(new ColorTargetState(new BlendFunction(SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA)));
            PhotonPipelines.LayoutBuilder.overSnippet().sampler("InSampler").applyTo(builder);
            composite = builder.build();
        }
        return composite;
    }
}
