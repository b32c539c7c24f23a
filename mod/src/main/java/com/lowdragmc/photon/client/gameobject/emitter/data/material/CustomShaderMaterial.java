/*
 * Draws particles with a shader named by an identifier, which is persisted so a saved material
 * restores it. Both render-type methods pass that shader, plus a pipeline key built from the
 * slot's setting and topology, to the Photon render-type factory, and the preview uses the preview
 * key. Preloading compiles the quad pipeline on the render thread.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.lowdragmc.photon.client.render.PhotonRenderTypes;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * A shader of the packs ({@code assets/<namespace>/shaders/<path>.vsh/.fsh}) drawn over the particle vertices.
 */
@LDLRegisterClient(name = "custom_shader_material", registry = "photon:material")
public class CustomShaderMaterial implements IMaterial, IPersistedSerializable {
    @Persisted
    private Identifier shader = Photon.id("particle");

    /**
     * Used by IMaterial.read, which calls the no-argument constructor reflectively and then fills
     * the persisted shader field.
     */
    private CustomShaderMaterial() {
    }

    public CustomShaderMaterial(Identifier shader) {
        this.shader = shader;
    }

    @Override
    public RenderType getRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        return PhotonRenderTypes.shader(shader, PhotonPipelines.ParticlePipelineKey.of(setting, mode));
    }

    @Override
    public RenderType getPreviewRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        return PhotonRenderTypes.shader(shader, PhotonPipelines.ParticlePipelineKey.preview(setting, mode));
    }

    /** Compiles the shader ahead of the first draw. */
    @Override
    public void preload(PreloadContext context) {
        // Preload gets no slot setting, so a fresh one is built from this material. Only the QUADS
        // topology is precompiled here; pipelines for other topologies are not warmed.
        var setting = new MaterialSetting(this);
        context.onRenderThread(() -> RenderSystem.getDevice().precompilePipeline(getRenderType(setting, PrimitiveTopology.QUADS).pipeline()));
    }

    @Override
    public CustomShaderMaterial copy() {
        return new CustomShaderMaterial(shader);
    }
}
