/*
 * Drives the target's local position from a three-channel value of x, y and z. create uses the
 * current local position as the starting value, and apply sets all three axes at once.
 */
package com.lowdragmc.photon.client.fx.timeline.property;

import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import org.joml.Vector3f;

/** Animates the target's local position. */
public final class PositionPropertyType implements PropertyType {
    public static final PositionPropertyType INSTANCE = new PositionPropertyType();

    private PositionPropertyType() {}

    @Override
    public String key() { return "transform.position"; }

    @Override
    public void apply(IFXObject target, float[] value) {
        // A new vector is built on each call, and it needs at least three channels.
        target.transform().localPosition(new Vector3f(value[0], value[1], value[2]));
    }

    public AnimatedProperty create(IFXObject target) {
        Vector3f p = target.transform().localPosition();
        float[] value = {p.x, p.y, p.z};
        // The widest finite float range is passed as the bounds, so a position is not clamped.
        return new AnimatedProperty(this, value, AnimatedProperty.seedChannels(value), -Float.MAX_VALUE, Float.MAX_VALUE);
    }
}
