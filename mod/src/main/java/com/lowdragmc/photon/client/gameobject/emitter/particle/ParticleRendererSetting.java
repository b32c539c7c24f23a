package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;

/**
 * The renderer of a particle emitter: each live particle is drawn as a camera-facing quad with each material.
 */
public class ParticleRendererSetting extends RendererSetting {
}
