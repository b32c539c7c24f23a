package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;

/**
 * Scales each particle's quad over its normalised age by {@code size} (1: the size it was born with).
 */
@Getter
@Setter
public class SizeOverLifetimeSetting extends ToggleGroup {
    @Persisted
    private NumberFunction size = NumberFunction.constant(1);
}
