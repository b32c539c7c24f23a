/*
 * Builds the emitter the Kila gallery shows for one preset. showcase makes a looping emitter with
 * a duration of 100. It chooses between a single still particle and a continuous stream by the
 * preset's target. Last, it swaps the renderer's material list for one material made from the
 * preset.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaPresets;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;

/** The Kila presets as the gallery shows them. */
final class KilaGalleryScenario {
    private KilaGalleryScenario() {}

    /**
     * A looping emitter drawn with the preset: a stream of rising particles for a billboard preset, one still particle
     * at the emitter for a mesh preset. Sizes are set by the callers.
     */
    static ParticleEmitter showcase(KilaPresets preset) {
        var emitter = new ParticleEmitter();
        var config = emitter.config;
        config.setLooping(true);
        config.setDuration(100);
        // Mesh presets get one particle. The rate is zero and a single burst of count 1 emits it,
        // while max particles 1 caps it. A zero shape scale keeps it at the emitter, and its
        // lifetime of 100 matches the duration.
        if (preset.target() == KilaPresets.Target.MESH) {
            config.setStartLifetime(NumberFunction.constant(100));
            config.setStartSpeed(NumberFunction.constant(0));
            config.setStartSize(new NumberFunction3(1.5, 1.5, 1.5));
            config.setMaxParticles(1);
            config.shape.setScale(new NumberFunction3(0, 0, 0));
            config.emission.setEmissionRate(NumberFunction.constant(0));
            var burst = new EmissionSetting.Burst();
            burst.setCount(NumberFunction.constant(1));
            config.emission.getBursts().add(burst);
        } else {
            config.setStartLifetime(new RandomConstant(20, 40));
            config.setStartSpeed(NumberFunction.constant(0.5f));
            config.setStartSize(new NumberFunction3(0.5, 0.5, 0.5));
            config.setMaxParticles(200);
            config.emission.setEmissionRate(NumberFunction.constant(2));
        }
        // Clearing first leaves the preset's material as the only one in the list.
        config.renderer.getMaterials().clear();
        config.renderer.getMaterials().add(new MaterialSetting(preset.create()));
        return emitter;
    }
}
