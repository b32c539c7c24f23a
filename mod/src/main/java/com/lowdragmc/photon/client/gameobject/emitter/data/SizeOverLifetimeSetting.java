package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import lombok.Getter;
import lombok.Setter;

/**
 * Scales each particle's start size by its normalised age, per axis.
 */
@Getter
@Setter
public class SizeOverLifetimeSetting extends ToggleGroup {
    @Persisted
    private NumberFunction3 size = new NumberFunction3(1, 1, 1);
}
