/*
 * Holds, behind the group's on/off switch, a persisted colour function sampled over normalised
 * particle age. It defaults to a `Gradient` wrapping a fresh `GradientColor`.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.math.GradientColor;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;
import lombok.Getter;
import lombok.Setter;

/**
 * Colours each particle by its normalised age: {@code color} gives ARGB.
 */
@Getter
@Setter
public class ColorOverLifetimeSetting extends ToggleGroup {
    @Persisted
    private NumberFunction color = new Gradient(new GradientColor());
}
