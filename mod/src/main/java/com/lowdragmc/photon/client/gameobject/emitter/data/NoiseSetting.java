package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import lombok.Getter;
import lombok.Setter;

/**
 * Wobbles each particle about its simulated position: a smooth offset per axis, up to {@code position} blocks, that
 * the particle carries into its collisions.
 */
@Getter
@Setter
public class NoiseSetting extends ToggleGroup {
    /** How often the wobble turns, in cycles a tick. */
    @Persisted
    private float frequency = 0.05f;
    @Persisted
    private NumberFunction3 position = new NumberFunction3(0, 0, 0);
}
