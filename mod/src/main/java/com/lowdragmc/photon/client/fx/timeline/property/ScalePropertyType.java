/*
 * Drives the target's local scale from three channels of x, y and z. create reads the current
 * local scale as the starting value, and apply replaces all three axes.
 */
package com.lowdragmc.photon.client.fx.timeline.property;

import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import org.joml.Vector3f;

/** Animates the target's local scale. */
public final class ScalePropertyType implements PropertyType {
    public static final ScalePropertyType INSTANCE = new ScalePropertyType();

    private ScalePropertyType() {}

    @Override
    public String key() { return "transform.scale"; }

    @Override
    public void apply(IFXObject target, float[] value) {
        target.transform().localScale(new Vector3f(value[0], value[1], value[2]));
    }

    public AnimatedProperty create(IFXObject target) {
        Vector3f s = target.transform().localScale();
        float[] value = {s.x, s.y, s.z};
        // The widest finite float range is passed as the bounds, so zero and negative scales are
        // not clamped.
        return new AnimatedProperty(this, value, AnimatedProperty.seedChannels(value), -Float.MAX_VALUE, Float.MAX_VALUE);
    }
}
