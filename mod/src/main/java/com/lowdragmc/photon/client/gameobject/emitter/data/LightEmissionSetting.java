package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;

/**
 * Lets a share of the particles carry a dynamic light of their colour, at most {@code maxLights} of them; intensity
 * and range run over each particle's normalised age.
 */
@Getter
@Setter
public class LightEmissionSetting extends ToggleGroup {
    @Persisted
    private int maxLights = 16;
    /** The share of the particles that carry a light, 0 to 1. */
    @Persisted
    private float ratio = 1;
    @Persisted
    private NumberFunction intensity = NumberFunction.constant(1);
    @Persisted
    private NumberFunction range = NumberFunction.constant(4);
}
