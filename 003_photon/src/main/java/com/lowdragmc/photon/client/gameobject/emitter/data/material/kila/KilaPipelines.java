package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.lowdragmc.photon.client.render.PhotonRenderTypes;
import com.lowdragmc.photon.client.render.StackedDistortion;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderPipelines;

/**
 * The heap of {@code core/kila} pipeline specializations. A pipeline is built once per distinct
 * {@code (layout, fixed state, geometry, cpu data)} key. Owners lease the variants they use; when
 * the last lease on a variant closes, its pipeline is released.
 */
public final class KilaPipelines {
    private KilaPipelines() {}

    public static final String DATA_DEFINE = "KILA_DATA";
    public static final String CUSTOM_DATA_DEFINE = "KILA_CUSTOM_DATA";

    private record Key(String layout, PhotonPipelines.ParticlePipelineKey state, @Nullable PhotonPipelines.InstancedGeometryKey geometry, boolean cpuData) {}

    /** {@code leases} counts the leases holding this variant. */
    private static final class Held {
        final RenderPipeline pipeline;
        int leases;
        Held(RenderPipeline pipeline) { this.pipeline = pipeline; }
    }

    /**
     * A hold on a set of pipeline variants. {@link #close()} drops the hold on each of them and
     * releases any variant no longer held by another lease.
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
                if (held == null) continue;
                if (--held.leases <= 0) {
                    PIPELINES.remove(key);
                    PhotonPipelines.release(held.pipeline);
                }
            }
            keys.clear();
        }
    }

    private static final Map<Key, Held> PIPELINES = new HashMap<>();
    private static final Set<Key> FAILED = new HashSet<>();
    private static final AtomicInteger ID = new AtomicInteger();
    private static int failedGeneration = -1;

    /**
     * The pipeline for a built layout under a fixed-function state, leased to {@code lease}.
     * {@code geometry} set means instanced geometry of that key; {@code null} means plain
     * geometry, for which {@code cpuData} asks for CPU-supplied data rows. Returns {@code null}
     * if the lease is closed or the variant failed to compile.
     */
    @Nullable
    public static RenderPipeline get(Lease lease, KilaLayout layout, PhotonPipelines.ParticlePipelineKey state, @Nullable PhotonPipelines.InstancedGeometryKey geometry, boolean cpuData) {
        RenderSystem.assertOnRenderThread();
        if (lease.closed) return null;
        int generation = PhotonRenderTypes.reloadGeneration();
        if (generation != failedGeneration) {
            failedGeneration = generation;
            FAILED.clear();
        }
        if (geometry != null) {
            // Keep the data flags only where the layout actually reads that data.
            geometry = new PhotonPipelines.InstancedGeometryKey(geometry.variant(), geometry.layout(), geometry.data() && layout.defines.contains(DATA_DEFINE), geometry.customData() && layout.defines.contains(CUSTOM_DATA_DEFINE));
        }
        var key = new Key(layout.key, state, geometry, cpuData && geometry == null);
        if (FAILED.contains(key)) return null;
        var held = PIPELINES.computeIfAbsent(key, k -> new Held(build(layout, k)));
        if (lease.keys.add(key)) held.leases++;
        var compiled = RenderSystem.getDevice().precompilePipeline(held.pipeline);
        if (!compiled.isValid()) {
            if (FAILED.add(key)) Photon.LOGGER.error("Failed to compile KilaMaterial variant {} ({}, {})", describe(layout), geometry == null ? state.mode() : geometry.variant(), key.cpuData() ? "cpu data" : "plain");
            return null;
        }
        return held.pipeline;
    }

    public static int heldCount() {
        return PIPELINES.size();
    }

    /** The layout's defines joined by '|', leaving out the {@code KILA_BLOCK} ones. */
    private static String describe(KilaLayout layout) {
        var joiner = new StringJoiner("|");
        for (var d : layout.defines) if (!d.startsWith("KILA_BLOCK ")) joiner.add(d);
        return joiner.toString();
    }

    private static RenderPipeline build(KilaLayout layout, Key key) {
        var state = key.state();
        var builder = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET).withLocation(Photon.id("pipeline/kila_" + ID.getAndIncrement())).withVertexShader(Photon.id("core/kila")).withFragmentShader(Photon.id("core/kila"));
        var resources = PhotonPipelines.LayoutBuilder.overSnippet().uniform("PhotonEngine").uniform("KilaMaterial").sampler("Sampler2");
        layout.defines.forEach(builder::withShaderDefine);
        for (var tex : layout.textures) resources.sampler(tex.name());
        for (var name : layout.sceneSamplers) resources.sampler(name);
        // Only layouts that read scene depth get the soft-particle define.
        if (layout.readsSceneDepth()) builder.withShaderDefine("PHOTON_SOFT");
        // Light uniforms are declared only for lit layouts.
        if (layout.lit) PhotonPipelines.declareLights(builder, resources);
        PhotonPipelines.applyState(builder, state);
        var cpuData = key.cpuData();
        boolean hasData = layout.defines.contains(DATA_DEFINE);
        boolean hasCustom = layout.defines.contains(CUSTOM_DATA_DEFINE);
        PhotonPipelines.applyGeometry(builder, resources, key.geometry(), state.mode(), cpuData ? new PhotonPipelines.CpuData(hasData, hasCustom) : null);
        resources.applyTo(builder);
        var pipeline = builder.build();
        // Screen-stack layouts are registered with StackedDistortion.
        if (layout.defines.contains("KILA_SCREEN_STACK")) StackedDistortion.mark(pipeline);
        return layout.lit ? PhotonPipelines.markLit(pipeline) : pipeline;
    }

    /** The stacked-layer distortion variant of a state: the stack blend, no depth write. */
    static PhotonPipelines.ParticlePipelineKey stacked(PhotonPipelines.ParticlePipelineKey state) {
        return new PhotonPipelines.ParticlePipelineKey(StackedDistortion.STACK_BLEND, state.cull(), state.depthTest(), false, state.mode(), false, false, false);
    }

    /** The same state without the depth test. */
    static PhotonPipelines.ParticlePipelineKey untested(PhotonPipelines.ParticlePipelineKey state) {
        return state.withDepth(false, state.depthMask());
    }

    /** The GUI preview variant of a state: no culling, no depth test, no depth write. */
    static PhotonPipelines.ParticlePipelineKey preview(@Nullable BlendFunction blend, PrimitiveTopology mode) {
        return new PhotonPipelines.ParticlePipelineKey(blend, false, false, false, mode, false, false, false);
    }

}
