package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;

/**
 * Moves each particle by a velocity (blocks a tick, in the emitter's simulation space) taken over its normalised
 * age, on top of the velocity it flies with; the particle's own velocity is left as it is.
 */
@Getter
@Setter
public class VelocityOverLifetimeSetting extends ToggleGroup {
    @Persisted
    private NumberFunction x = NumberFunction.constant(0);
    @Persisted
    private NumberFunction y = NumberFunction.constant(0);
    @Persisted
    private NumberFunction z = NumberFunction.constant(0);
}
