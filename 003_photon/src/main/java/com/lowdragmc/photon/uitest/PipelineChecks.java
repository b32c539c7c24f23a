package com.lowdragmc.photon.uitest;

import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL31;

/**
 * Checks a pipeline's declared samplers, uniforms and uniform blocks against what its compiled
 * program actually uses, without having to draw.
 */
final class PipelineChecks {
    private PipelineChecks() {}

    /// The full instanced geometry key for a variant, or null without one.
    @Nullable
    static PhotonPipelines.InstancedGeometryKey fullGeometry(@Nullable PhotonPipelines.InstancedVariant variant) {
        return variant == null ? null
                : new PhotonPipelines.InstancedGeometryKey(variant, variant.layout, true, variant.usesCustomData);
    }

    static Set<String> declared(RenderPipeline pipeline) {
        var names = new HashSet<>(BindGroupLayout.flattenSamplers(pipeline.getBindGroupLayouts()));
        for (var uniform : BindGroupLayout.flattenUniforms(pipeline.getBindGroupLayouts())) {
            names.add(uniform.name());
        }
        return names;
    }

    /// Lists declared samplers and texel buffers the compiled program does not use, and uniform
    /// blocks the program uses that it has no uniform for. Compile failures are listed alone.
    static List<String> problems(RenderPipeline pipeline) {
        var problems = new ArrayList<String>();
        var compiled = RenderSystem.getDevice().precompilePipeline(pipeline);
        if (!compiled.isValid()) {
            problems.add("did not compile (the GLSL error is in the log)");
            return problems;
        }
        // Only an OpenGL pipeline has a program here to inspect.
        if (!(compiled instanceof GlRenderPipeline gl)) return problems;
        var live = gl.program().getUniforms().keySet();
        for (var sampler : BindGroupLayout.flattenSamplers(pipeline.getBindGroupLayouts())) {
            if (!live.contains(sampler)) problems.add("sampler " + sampler + " unused");
        }
        for (var uniform : BindGroupLayout.flattenUniforms(pipeline.getBindGroupLayouts())) {
            if (uniform.type() == UniformType.TEXEL_BUFFER && !live.contains(uniform.name())) {
                problems.add("texel buffer " + uniform.name() + " unused");
            }
        }
        var program = gl.program().getProgramId();
        var blocks = GL31.glGetProgrami(program, GL31.GL_ACTIVE_UNIFORM_BLOCKS);
        for (var block = 0; block < blocks; block++) {
            var name = GL31.glGetActiveUniformBlockName(program, block);
            if (!live.contains(name)) problems.add("block " + name + " used but not declared");
        }
        return problems;
    }
}
