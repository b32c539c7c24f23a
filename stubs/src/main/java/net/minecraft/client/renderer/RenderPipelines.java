// Stand-in for the game's shared pipeline snippets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.resources.Identifier;

import java.util.List;

public final class RenderPipelines {
    private RenderPipelines() {}

    /** The projection and fog uniforms. */
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = new RenderPipeline.Snippet(null, null, null, null, null,
            List.of(BindGroupLayout.builder().withUniform("Projection", UniformType.UNIFORM_BUFFER).withUniform("Fog", UniformType.UNIFORM_BUFFER).build()));
    /** The game's particles: its particle shader, textured and lightmapped quads. */
    public static final RenderPipeline.Snippet PARTICLE_SNIPPET = new RenderPipeline.Snippet(
            Identifier.withDefaultNamespace("core/particle"), Identifier.withDefaultNamespace("core/particle"), null,
            DefaultVertexFormat.PARTICLE, PrimitiveTopology.QUADS,
            List.of(BindGroupLayout.builder().withUniform("Projection", UniformType.UNIFORM_BUFFER).withUniform("Fog", UniformType.UNIFORM_BUFFER)
                    .withSampler("Sampler0").withSampler("Sampler2").build()));
    public static final RenderPipeline.Snippet LINES_SNIPPET = new RenderPipeline.Snippet(
            Identifier.withDefaultNamespace("core/rendertype_lines"), Identifier.withDefaultNamespace("core/rendertype_lines"), null,
            DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH, PrimitiveTopology.LINES, List.of());
}
