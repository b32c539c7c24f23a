package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import lombok.Getter;
import lombok.Setter;

/**
 * Moves each particle by {@code linear} blocks a tick over its normalised age, on top of its own velocity.
 */
@Getter
@Setter
public class VelocityOverLifetimeSetting extends ToggleGroup {
    @Persisted
    private NumberFunction3 linear = new NumberFunction3(0, 0, 0);
}
