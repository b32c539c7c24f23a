package com.lowdragmc.photon.client.fx.timeline.property;

import com.lowdragmc.photon.client.gameobject.IFXObject;

/** A playback speed multiplier; the timeline player applies it as the target's time scale. */
public final class SpeedPropertyType implements PropertyType {
    public static final SpeedPropertyType INSTANCE = new SpeedPropertyType();

    private SpeedPropertyType() {}

    @Override
    public String key() { return "speed"; }

    @Override
    public void apply(IFXObject target, float[] value) {}
}
