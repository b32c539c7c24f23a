package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;

/**
 * Turns each particle's quad about the view over its normalised age: {@code roll} in degrees, taken in the
 * emitter's frame (Local, turned with the emitter) or the world's.
 */
@Getter
@Setter
public class RotationOverLifetimeSetting extends ToggleGroup {
    @Persisted
    private ValueSpace space = ValueSpace.Local;
    @Persisted
    private NumberFunction roll = NumberFunction.constant(0);
}
