/*
 * Draws particles with one texture, optionally lit by dynamic lights. The texture and the lit
 * toggle with its intensity are persisted. getRenderType uses the lit toggle to choose between the
 * plain and the lit texture render type, while previews always use the plain one. Preloading only
 * loads the texture.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.emitter.data.ToggleGroup;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.lowdragmc.photon.client.render.PhotonRenderTypes;
import com.mojang.blaze3d.PrimitiveTopology;
import lombok.Getter;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * A texture drawn with the game's particle shader.
 */
@LDLRegisterClient(name = "texture_material", registry = "photon:material")
public class TextureMaterial implements IMaterial, IPersistedSerializable {
    @Getter
    @Persisted
    private Identifier texture = Photon.id("textures/particle/circle.png");
    /** Lit by the frame's dynamic lights, scaled by the intensity. */
    @Getter
    @Persisted
    private final LitParticles litParticles = new LitParticles();

    public static class LitParticles extends ToggleGroup {
        @Persisted
        public float intensity = 1;
    }

    /**
     * This public no-argument constructor also serves IMaterial.read's reflective creation, which
     * then fills the persisted fields.
     */
    public TextureMaterial() {
    }

    public TextureMaterial(Identifier texture) {
        this.texture = texture;
    }

    @Override
    public RenderType getRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        var state = PhotonPipelines.ParticlePipelineKey.of(setting, mode);
        if (!litParticles.isEnable()) return PhotonRenderTypes.texture(texture, state);
        // The lit key keeps the slot's blend, cull, depth-test and depth-mask values and takes the
        // given topology. Its last three flags are fixed to false, false, true, whatever the slot
        // set.
        return PhotonRenderTypes.litTexture(texture, new PhotonPipelines.ParticlePipelineKey(state.blend(), state.cull(), state.depthTest(),
                state.depthMask(), mode, false, false, true), litParticles.intensity);
    }

    @Override
    public RenderType getPreviewRenderType(MaterialSetting setting, PrimitiveTopology mode) {
        // Previews ignore the lit toggle, so a lit material previews unlit.
        return PhotonRenderTypes.texture(texture, PhotonPipelines.ParticlePipelineKey.preview(setting, mode));
    }

    @Override
    public void preload(PreloadContext context) {
        context.texture(texture);
    }

    @Override
    public TextureMaterial copy() {
        // litParticles is final and created per instance, so the copy sets its enable flag and
        // intensity one field at a time instead of replacing the group.
        var copy = new TextureMaterial(texture);
        copy.litParticles.setEnable(litParticles.isEnable());
        copy.litParticles.intensity = litParticles.intensity;
        return copy;
    }
}
