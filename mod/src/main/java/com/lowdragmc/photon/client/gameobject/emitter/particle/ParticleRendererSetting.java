package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import lombok.Getter;
import lombok.Setter;

/**
 * The renderer of a particle emitter: each live particle is drawn as a camera-facing quad with each material.
 */
@Getter
@Setter
public class ParticleRendererSetting extends RendererSetting {
    /** Draw the quads as GPU instances of one; kept with the effect (this renderer draws plain quads either way). */
    @Persisted
    private boolean useGPUInstance;
}
