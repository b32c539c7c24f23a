package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.PolygonMode;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The particle pipelines: their fixed-function state, their geometry and the resources they declare.
 */
public final class PhotonPipelines {
    private PhotonPipelines() {}

    /** Pipelines whose draws want the light uniforms. */
    private static final Set<RenderPipeline> LIT = ConcurrentHashMap.newKeySet();
    private static final Map<ShaderKey, RenderPipeline> PARTICLE = new HashMap<>();
    private static int nextParticleId;

    private record ShaderKey(@Nullable Identifier shader, ParticlePipelineKey state, float lit) {}

    /**
     * The fixed-function state of a particle pipeline: blend (null: none), culling, depth test and write,
     * topology, and the wireframe, soft-particle and lit variants.
     */
    public record ParticlePipelineKey(@Nullable BlendFunction blend, boolean cull, boolean depthTest, boolean depthMask, PrimitiveTopology mode,
                                      boolean wireframe, boolean softParticles, boolean litParticles) {
        /** The state of a material slot as drawn now: its blend goes through the premultiplied plan. */
        public static ParticlePipelineKey of(MaterialSetting setting, PrimitiveTopology mode) {
            return new ParticlePipelineKey(PremultipliedBlendPlan.plan(setting.getBlendMode().function()), setting.isCull(), setting.isDepthTest(),
                    setting.isDepthMask(), mode, false, false, false);
        }

        /** The GUI preview state of a slot: its own blend, no culling, no depth test, no depth write. */
        public static ParticlePipelineKey preview(MaterialSetting setting, PrimitiveTopology mode) {
            return new ParticlePipelineKey(setting.getBlendMode().function(), false, false, false, mode, false, false, false);
        }

        public ParticlePipelineKey withDepth(boolean depthTest, boolean depthMask) {
            return new ParticlePipelineKey(blend, cull, depthTest, depthMask, mode, wireframe, softParticles, litParticles);
        }
    }

    /** Instanced particle geometry: the defines its vertex stage reads, and the per-instance layout. */
    public enum InstancedVariant {
        BILLBOARD(List.of("PHOTON_INSTANCED_BILLBOARD"), new VertexFormat("photon_instance_billboard", 48), false),
        MODEL(List.of("PHOTON_INSTANCED_MODEL"), new VertexFormat("photon_instance_model", 80), true);

        public final List<String> defines;
        public final VertexFormat layout;
        public final boolean usesCustomData;

        InstancedVariant(List<String> defines, VertexFormat layout, boolean usesCustomData) {
            this.defines = defines;
            this.layout = layout;
            this.usesCustomData = usesCustomData;
        }
    }

    /** Instanced geometry: the variant, its instance layout, and whether per-particle data and custom data are read. */
    public record InstancedGeometryKey(InstancedVariant variant, VertexFormat layout, boolean data, boolean customData) {}

    /** Plain geometry with data rows the CPU supplies. */
    public record CpuData(boolean data, boolean customData) {}

    /** The resources a pipeline declares, over those of its snippet. */
    public static final class LayoutBuilder {
        private final List<String> uniforms = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();
        private final java.util.Map<String, GpuFormat> texelBuffers = new java.util.LinkedHashMap<>();

        private LayoutBuilder() {}

        /** Declarations added to what the pipeline's snippet declares already. */
        public static LayoutBuilder overSnippet() {
            return new LayoutBuilder();
        }

        public LayoutBuilder uniform(String name) {
            if (!uniforms.contains(name)) uniforms.add(name);
            return this;
        }

        /** A buffer of texels of {@code format}, read by index. */
        public LayoutBuilder texelBuffer(String name, GpuFormat format) {
            texelBuffers.putIfAbsent(name, format);
            return this;
        }

        public LayoutBuilder sampler(String name) {
            if (!samplers.contains(name)) samplers.add(name);
            return this;
        }

        public void applyTo(RenderPipeline.Builder builder) {
            var layout = BindGroupLayout.builder();
            uniforms.forEach(name -> layout.withUniform(name, UniformType.UNIFORM_BUFFER));
            texelBuffers.forEach((name, format) -> layout.withUniform(name, UniformType.TEXEL_BUFFER, format));
            samplers.forEach(layout::withSampler);
            builder.withBindGroupLayout(layout.build());
        }
    }

    /** The light uniforms of lit pipelines. */
    public static void declareLights(RenderPipeline.Builder builder, LayoutBuilder resources) {
        builder.withShaderDefine("PHOTON_LIGHTS");
        resources.uniform("PhotonLights");
    }

    public static void applyState(RenderPipeline.Builder builder, ParticlePipelineKey key) {
        builder.withColorTargetState(key.blend() == null ? ColorTargetState.DEFAULT : new ColorTargetState(key.blend()));
        builder.withCull(key.cull());
        builder.withDepthStencilState(new DepthStencilState(key.depthTest() ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS, key.depthMask()));
        if (key.wireframe()) builder.withPolygonMode(PolygonMode.WIREFRAME);
    }

    /** The vertex input: instanced geometry of a key, or the particle vertices, with CPU data rows if asked. */
    public static void applyGeometry(RenderPipeline.Builder builder, LayoutBuilder resources, @Nullable InstancedGeometryKey geometry, PrimitiveTopology mode, @Nullable CpuData cpuData) {
        if (geometry != null) {
            builder.withVertexFormat(geometry.layout(), mode);
            geometry.variant().defines.forEach(builder::withShaderDefine);
            if (geometry.data()) resources.sampler("PhotonData");
            if (geometry.customData()) resources.sampler("PhotonCustomData");
            return;
        }
        builder.withVertexFormat(DefaultVertexFormat.PARTICLE, mode);
        if (cpuData == null) return;
        builder.withShaderDefine("PHOTON_CPU_DATA");
        if (cpuData.data()) resources.sampler("PhotonData");
        if (cpuData.customData()) resources.sampler("PhotonCustomData");
    }

    public static RenderPipeline markLit(RenderPipeline pipeline) {
        LIT.add(pipeline);
        return pipeline;
    }

    /** Forgets a pipeline and tears down what the device compiled of it. */
    public static void release(RenderPipeline pipeline) {
        LIT.remove(pipeline);
        PARTICLE.values().remove(pipeline);
        PhotonRenderTypes.forget(pipeline);
        StackedDistortion.unmark(pipeline);
        PhotonPipelineReleases.release(pipeline);
    }

    /**
     * The pipeline drawing particle quads with a shader (null: the game's particle shader) under a state; a lit
     * state's pipeline reads the frame's lights at the intensity {@code lit}.
     */
    static RenderPipeline particle(@Nullable Identifier shader, ParticlePipelineKey state, float lit) {
        return PARTICLE.computeIfAbsent(new ShaderKey(shader, state, lit), key -> {
            var builder = RenderPipeline.builder(RenderPipelines.PARTICLE_SNIPPET).withLocation(Photon.id("pipeline/particle_" + nextParticleId++));
            if (shader != null) builder.withVertexShader(shader).withFragmentShader(shader);
            var resources = LayoutBuilder.overSnippet();
            applyState(builder, state);
            applyGeometry(builder, resources, null, state.mode(), null);
            if (state.litParticles()) {
                declareLights(builder, resources);
                builder.withShaderDefine("PHOTON_LIT_INTENSITY", lit);
            }
            resources.applyTo(builder);
            return state.litParticles() ? markLit(builder.build()) : builder.build();
        });
    }
}
