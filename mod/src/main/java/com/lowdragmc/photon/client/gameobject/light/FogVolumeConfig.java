package com.lowdragmc.photon.client.gameobject.light;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.ToggleGroup;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;

/**
 * A volume of fog the dynamic lights light: a box or a sphere of the object's scale, its density over its
 * normalised age, how much light it absorbs and how softly its edges fade.
 */
@Getter
@Setter
public class FogVolumeConfig implements IPersistedSerializable, IConfigurable {
    public enum Shape { Box, Sphere }

    /** Uneven density, at a scale in blocks. */
    @Getter
    @Setter
    public static class Noise extends ToggleGroup {
        @Persisted
        private float scale = 1;
    }

    @Persisted
    @Configurable(name = "FogVolumeConfig.shape")
    private Shape shape = Shape.Box;
    @Persisted
    @Configurable(name = "FogVolumeConfig.looping")
    private boolean looping = true;
    @Persisted
    @Configurable(name = "FogVolumeConfig.duration")
    private int duration = 100;
    @Persisted
    private NumberFunction density = NumberFunction.constant(0.5f);
    @Persisted
    @Configurable(name = "FogVolumeConfig.absorption")
    private float absorption = 0.5f;
    @Persisted
    @Configurable(name = "FogVolumeConfig.edgeFalloff")
    private float edgeFalloff = 0.2f;
    @Persisted
    private final Noise noise = new Noise();
}
