/*
 * Builds the fixed set of fullscreen render pipelines for the dynamic light stages once, at class
 * initialisation, and names the shader bindings they share. Every pipeline starts from base, which
 * points at a core shader and a pipeline location derived from its name and declares the view and
 * step uniform blocks. lights adds the light and cluster texel buffers and the PhotonLights block
 * for the stages that shade with lights. Resource declarations are collected in a Layout and only
 * attached to the underlying builder when build runs.
 */
package com.lowdragmc.photon.client.light;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.render.PhotonFullscreenPass;
import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.shaders.UniformType;
import net.minecraft.resources.Identifier;

import java.util.Optional;

final class LightPipelines {
    /**
     * Binding names reused across the pipeline declarations below.
     */
    static final String VIEW_BLOCK = "PhotonLightView";
    static final String STEP_BLOCK = "PhotonLightStep";
    static final String SCENE_DEPTH = "SceneDepthSampler";
    static final String SCENE_COLOR = "SceneColorSampler";
    static final String LIGHTMAP = "LightmapSampler";
    static final String IRRADIANCE = "IrradianceSampler";
    static final String VOLUME = "VolumeSampler";
    static final String VOXEL_PAGES = "VoxelPages";
    static final String VOXEL_BRICKS = "VoxelBricks";
    static final String VISIBILITY_LIGHTS = "VisibilityLights";
    static final String VOLUME_LIGHT_DATA = "VolumeLightData";
    static final String VOLUME_TILE_GRID = "VolumeTileGrid";
    static final String VOLUME_TILE_INDICES = "VolumeTileIndices";
    static final String FOG_DATA = "FogData";
    static final String DEPTH = "DepthSampler";

    static final RenderPipeline VISIBILITY = base("visibility", ColorTargetState.DEFAULT)
            .withUniform(VOXEL_PAGES, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .withSampler(VOXEL_BRICKS)
            .withUniform(VISIBILITY_LIGHTS, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .build();
    static final RenderPipeline PASS = lights(base("pass", ColorTargetState.DEFAULT))
            .withSampler(SCENE_DEPTH).withSampler(LIGHTMAP)
            .withUniform(VOXEL_PAGES, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT).withSampler(VOXEL_BRICKS)
            .build();
    static final RenderPipeline BLUR = base("blur", ColorTargetState.DEFAULT)
            .withSampler(IRRADIANCE).withSampler(SCENE_DEPTH).build();
    static final RenderPipeline VOLUME_PASS = base("volume", ColorTargetState.DEFAULT)
            .withUniform("PhotonLights", UniformType.UNIFORM_BUFFER)
            .withSampler(SCENE_DEPTH)
            .withUniform(VOLUME_LIGHT_DATA, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .withUniform(VOLUME_TILE_GRID, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .withUniform(VOLUME_TILE_INDICES, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
            .withSampler("PhotonVisibilityAtlas").build();
    /**
     * Colour blends additively (src + dst). Source alpha is dropped, and destination alpha is
     * multiplied by source alpha.
     */
    static final RenderPipeline FOG = lights(base("fog", new ColorTargetState(new BlendFunction(
            SourceFactor.ONE, DestFactor.ONE, SourceFactor.ZERO, DestFactor.SRC_ALPHA))))
            .withSampler("PhotonVisibilityAtlas").withSampler(SCENE_DEPTH)
            .withUniform(FOG_DATA, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT).build();
    static final RenderPipeline COMPOSITE = base("composite", new ColorTargetState(Optional.empty(), 7))
            .withUniform("Fog", UniformType.UNIFORM_BUFFER).withSampler(SCENE_COLOR)
            .withSampler(SCENE_DEPTH).withSampler(IRRADIANCE).withSampler(LIGHTMAP).build();
    /**
     * Adds haze as colour = src + dst·(1 - src), so a bright destination gains less, and
     * destination alpha is kept. This pipeline shares the dynamic_light_haze shader with
     * HAZE_ABSORB.
     */
    static final RenderPipeline HAZE_ADD = base("haze_add", new ColorTargetState(Optional.of(new BlendFunction(
            SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_COLOR, SourceFactor.ZERO, DestFactor.ONE)), 7),
            "dynamic_light_haze").withSampler(SCENE_DEPTH).withSampler(VOLUME).build();
    /**
     * Multiplies the destination colour by the shader output (dst·src), which darkens what lies
     * behind the haze. Alpha is left as it is.
     */
    static final RenderPipeline HAZE_ABSORB = base("haze_absorb", new ColorTargetState(Optional.of(new BlendFunction(
            SourceFactor.ZERO, DestFactor.SRC_COLOR, SourceFactor.ZERO, DestFactor.ONE)), 7),
            "dynamic_light_haze").withSampler(SCENE_DEPTH).withSampler(VOLUME).build();
    /**
     * The depth test is set to always pass, and only a depth sampler is declared on top of the two
     * base blocks.
     */
    static final RenderPipeline DEPTH_SCALE = base("depth_scale", new ColorTargetState(Optional.empty(), 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, true)).withSampler(DEPTH).build();

    private LightPipelines() {}

    private static Layout base(String name, ColorTargetState color) {
        // The shader defaults to core/dynamic_light_<name>, so "blur" uses
        // core/dynamic_light_blur.
        return base(name, color, "dynamic_light_" + name);
    }

    private static Layout base(String name, ColorTargetState color, String shader) {
        // The location always comes from name even when shader differs, so the two haze pipelines
        // share a shader but keep separate locations.
        return new Layout(PhotonFullscreenPass.builder(Photon.id("core/" + shader)))
                .withLocation(Photon.id("pipeline/dynamic_light_" + name))
                .withColorTargetState(color)
                .withUniform(VIEW_BLOCK, UniformType.UNIFORM_BUFFER)
                .withUniform(STEP_BLOCK, UniformType.UNIFORM_BUFFER);
    }

    /**
     * Adds three RGBA32F texel buffers for light data and cluster lookup, plus the PhotonLights
     * uniform block. PASS and FOG use this helper, while VOLUME_PASS declares PhotonLights by
     * itself.
     */
    private static Layout lights(Layout builder) {
        return builder.withUniform("PhotonLightData", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                .withUniform("PhotonClusterGrid", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                .withUniform("PhotonClusterIndices", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                .withUniform("PhotonLights", UniformType.UNIFORM_BUFFER);
    }

    /** A pipeline builder whose resources are declared through the pipeline's layout. */
    private record Layout(RenderPipeline.Builder builder, PhotonPipelines.LayoutBuilder resources) {
        /**
         * Starts each pipeline with a fresh resource layout from overSnippet.
         */
        Layout(RenderPipeline.Builder builder) {
            this(builder, PhotonPipelines.LayoutBuilder.overSnippet());
        }

        Layout withLocation(Identifier location) {
            builder.withLocation(location);
            return this;
        }

        Layout withColorTargetState(ColorTargetState state) {
            builder.withColorTargetState(state);
            return this;
        }

        Layout withDepthStencilState(DepthStencilState state) {
            builder.withDepthStencilState(state);
            return this;
        }

        /**
         * Without a texel format, the name is declared as a uniform block; the overload that takes
         * a format declares a texel buffer of that format instead.
         */
        Layout withUniform(String name, UniformType type) {
            resources.uniform(name);
            return this;
        }

        Layout withUniform(String name, UniformType type, GpuFormat texelFormat) {
            resources.texelBuffer(name, texelFormat);
            return this;
        }

        Layout withSampler(String name) {
            resources.sampler(name);
            return this;
        }

        /**
         * The collected declarations reach the builder only here, so every resource must be added
         * before build is called.
         */
        RenderPipeline build() {
            resources.applyTo(builder);
            return builder.build();
        }
    }
}
