package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.lowdragmc.photon.client.render.PhotonRenderTypes;
import com.lowdragmc.photon.client.render.StackedDistortion;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderPipelines;
import org.lwjgl.opengl.GL14;

/**
 * Layout-driven {@link RenderPipeline}s for {@link KilaMaterial}.
 *
 * <p>The shader behaviour is selected with {@code #define}s taken from the layout. Pipelines are
 * reference-counted by the layout and rendering variant they represent.</p>
 */
public final class KilaPipelines {
    private record Key(String layout, PhotonPipelines.ParticlePipelineKey state,
                       @Nullable PhotonPipelines.InstancedVariant variant, boolean cpuData) {
    }

    /**
     * Keeps every pipeline obtained through it alive until the lease closes.
     */
    public static final class Lease implements AutoCloseable {
        private final Set<Key> keys = new HashSet<>();
        private boolean closed;

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            for (var key : keys) {
                var held = PIPELINES.get(key);
                if (held == null || --held.leases > 0) continue;
                PIPELINES.remove(key);
                PhotonPipelines.release(held.pipeline);
            }
            keys.clear();
        }
    }

    private static final class Held {
        final RenderPipeline pipeline;
        int leases;

        Held(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }
    }

    private static final Map<Key, Held> PIPELINES = new HashMap<>();
    private static final Set<Key> FAILED = new HashSet<>();
    private static final AtomicInteger ID = new AtomicInteger();
    private static int failedGeneration = -1;

    /**
     * Layout define that enables the data vertex inputs of the pipeline geometry.
     */
    public static final String DATA_DEFINE = "KILA_DATA";

    /**
     * Layout define that enables the custom data vertex inputs of the pipeline geometry.
     */
    public static final String CUSTOM_DATA_DEFINE = "KILA_CUSTOM_DATA";

    /**
     * Additive blend used when drawing into the stacking target: source and destination weight 1
     * for both color and alpha.
     */
    static final BlendFunction STACK_BLEND = new BlendFunction(
            SourceFactor.ONE,
            DestFactor.ONE,
            SourceFactor.ONE,
            DestFactor.ONE);

    private KilaPipelines() {
    }

    /**
     * The pipeline drawing {@code layout} under {@code state}, or {@code null} when the lease is
     * closed or the variant failed to compile. Failures are remembered until the shader reload
     * generation changes, so a broken variant is not recompiled every frame.
     */
    @Nullable
    public static RenderPipeline get(Lease lease, KilaLayout layout, PhotonPipelines.ParticlePipelineKey state,
                                     @Nullable PhotonPipelines.InstancedVariant variant, boolean cpuData) {
        RenderSystem.assertOnRenderThread();
        if (lease.closed) return null;
        int generation = PhotonRenderTypes.reloadGeneration();
        if (generation != failedGeneration) {
            failedGeneration = generation;
            FAILED.clear();
        }
        var key = new Key(layout.key, state, variant, cpuData && variant == null);
        if (FAILED.contains(key)) return null;
        var held = PIPELINES.computeIfAbsent(key, k -> new Held(build(layout, k)));
        // Each lease acquires one claim per variant for its whole lifetime, however often it is
        // queried.
        if (lease.keys.add(key)) held.leases++;
        if (!RenderSystem.getDevice().precompilePipeline(held.pipeline).isValid()) {
            if (FAILED.add(key)) {
                Photon.LOGGER.error("Failed to compile KilaMaterial variant {} ({}, {})",
                        describe(layout), variant == null ? state.mode() : variant,
                        key.cpuData() ? "cpu data" : "plain");
            }
            return null;
        }
        return held.pipeline;
    }

    public static int heldCount() {
        return PIPELINES.size();
    }

    private static String describe(KilaLayout layout) {
        var defines = new StringJoiner("|");
        for (String define : layout.defines) {
            if (!define.startsWith("KILA_BLOCK ")) defines.add(define);
        }
        return defines.toString();
    }

    private static RenderPipeline build(KilaLayout layout, Key key) {
        var state = key.state();
        var builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Photon.id("pipeline/kila_" + ID.getAndIncrement()))
                .withVertexShader(Photon.id("core/kila"))
                .withFragmentShader(Photon.id("core/kila"))
                .withUniform("PhotonEngine", UniformType.UNIFORM_BUFFER)
                .withUniform("KilaMaterial", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler2");

        layout.defines.forEach(builder::withShaderDefine);
        for (var texture : layout.textures) {
            builder.withSampler(texture.name());
        }
        for (var sceneSampler : layout.sceneSamplers) {
            builder.withSampler(sceneSampler);
        }
        // Soft-depth is compiled in only when the layout reads scene depth.
        if (layout.readsSceneDepth()) {
            builder.withShaderDefine("PHOTON_SOFT");
        }
        if (layout.lit) {
            PhotonPipelines.declareLights(builder);
        }

        PhotonPipelines.applyState(builder, state);
        PhotonPipelines.applyGeometry(builder, key.variant(), state.mode(),
                layout.defines.contains(DATA_DEFINE), layout.defines.contains(CUSTOM_DATA_DEFINE),
                key.cpuData());

        var pipeline = builder.build();
        if (layout.defines.contains("KILA_SCREEN_STACK")) StackedDistortion.mark(pipeline);
        // Lit layouts register their pipeline as lit.
        return layout.lit ? PhotonPipelines.markLit(pipeline) : pipeline;
    }

    /**
     * The state this material needs to be drawn into the stacking target instead of the scene:
     * additive blend, no depth write.
     */
    static PhotonPipelines.ParticlePipelineKey stacked(PhotonPipelines.ParticlePipelineKey state) {
        return new PhotonPipelines.ParticlePipelineKey(STACK_BLEND, GL14.GL_FUNC_ADD,
                state.cull(), state.depthTest(), false, state.mode(),
                false, false, false);
    }

    /**
     * The state with depth testing disabled.
     */
    static PhotonPipelines.ParticlePipelineKey untested(PhotonPipelines.ParticlePipelineKey state) {
        return new PhotonPipelines.ParticlePipelineKey(state.blend(), state.blendEquation(),
                state.cull(), false, state.depthMask(), state.mode(),
                state.wireframe(), state.softParticles(), state.litParticles());
    }

    /**
     * The preview placeholder state: the given blend, no cull, no depth test or write.
     */
    static PhotonPipelines.ParticlePipelineKey preview(@Nullable BlendFunction blend, int equation, VertexFormat.Mode mode) {
        return new PhotonPipelines.ParticlePipelineKey(blend, equation, false, false, false, mode, false, false, false);
    }
}
