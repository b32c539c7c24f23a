/*
 * Pairs a persisted material with its blend, face culling, depth test and depth write flags. The
 * defaults are a `TextureMaterial`, a translucent blend, culling on, depth test on and depth
 * writes off. `preload` first lets the material warm itself, then queues render-thread work that
 * asks the material for a render type for this slot and topology and precompiles its pipeline.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import lombok.Getter;

/**
 * One material slot of a renderer: the material and the fixed state it is drawn with.
 */
@Getter
public class MaterialSetting implements IPersistedSerializable {
    @Persisted
    private IMaterial material;
    /**
     * `create()` builds a new BlendMode, so each slot owns its blend and editing one slot's
     * factors leaves the others unchanged.
     */
    @Persisted
    private BlendMode blendMode = BlendMode.Preset.TRANSLUCENT.create();
    @Persisted
    private boolean cull = true;
    @Persisted
    private boolean depthTest = true;
    @Persisted
    private boolean depthMask = false;

    public MaterialSetting() {
        this(new TextureMaterial());
    }

    public MaterialSetting(IMaterial material) {
        this.material = material;
    }

    /** Warms what the material needs, and compiles the pipeline this slot draws the topology with. */
    public void preload(PreloadContext context, PrimitiveTopology topology) {
        material.preload(context);
        context.onRenderThread(() -> {
            // Passing `this` lets the material build its render type from this slot's blend and
            // flags. A null type leaves nothing to compile and is skipped.
            var type = material.getRenderType(this, topology);
            if (type != null) RenderSystem.getDevice().precompilePipeline(type.pipeline());
        });
    }

    /**
     * Unlike `setCull` and `setDepthMask`, this returns nothing, so it cannot be chained.
     */
    public void setBlend(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public MaterialSetting setCull(boolean cull) {
        this.cull = cull;
        return this;
    }

    public MaterialSetting setDepthMask(boolean depthMask) {
        this.depthMask = depthMask;
        return this;
    }
}
