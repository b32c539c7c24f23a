/*
 * Builds and draws passes that cover a whole colour target without a vertex buffer. builder()
 * makes pipelines with an empty vertex format and a depth test that always passes with writes off.
 * draw() opens a colour-only pass, sets the pipeline, lets the caller bind resources, then draws
 * three vertices. copy() builds one shared blit pipeline on its first call and reuses it on every
 * later call.
 */
package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Consumer;

/**
 * Passes over a whole target: one triangle made in the vertex shader, no depth.
 */
public final class PhotonFullscreenPass {
    private static final Identifier VERTEX = Identifier.withDefaultNamespace("core/screenquad");
    @Nullable
    private static RenderPipeline copy;

    private PhotonFullscreenPass() {}

    /** A fullscreen pipeline drawing the fragment shader {@code shader}. */
    public static RenderPipeline.Builder builder(Identifier shader) {
        // EMPTY means no vertex buffer is read, so the draw supplies nothing but a count of three
        // vertices.
        return RenderPipeline.builder().withVertexShader(VERTEX).withFragmentShader(shader)
                .withVertexFormat(DefaultVertexFormat.EMPTY, PrimitiveTopology.TRIANGLES)
                .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false));
    }

    /** Draws the pipeline over {@code target}; {@code bind} binds its resources. */
    public static void draw(String label, RenderPipeline pipeline, GpuTextureView target, Consumer<RenderPass> bind) {
        // Passes may only be recorded on the render thread; any other caller fails this assertion.
        RenderSystem.assertOnRenderThread();
        // The null depth view leaves the pass with no depth attachment, and the empty clear values
        // keep the target's contents, so a blended pipeline draws over them.
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> label, target, OptionalInt.empty(), null, OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            // Called after setPipeline, so what the caller binds belongs to this pipeline's draw.
            bind.accept(pass);
            pass.draw(0, 3);
        }
    }

    /** Copies {@code source} onto {@code target} by sampling it, linearly unless a sampler is given. */
    public static void copy(String label, GpuTextureView source, GpuTextureView target, @Nullable GpuSampler sampler) {
        // Built on the first copy and kept for all later ones; its layout adds only InSampler to
        // what the snippet declares.
        if (copy == null) {
            var builder = builder(Identifier.withDefaultNamespace("core/blit_screen")).withLocation(Photon.id("pipeline/copy"));
            PhotonPipelines.LayoutBuilder.overSnippet().sampler("InSampler").applyTo(builder);
            copy = builder.build();
        }
        var use = sampler != null ? sampler : RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        draw(label, copy, target, pass -> pass.bindTexture("InSampler", source, use));
    }
}
