/*
 * Drives the target's local rotation through three Euler angles in degrees. apply converts them to
 * radians and builds a quaternion in XYZ order. create breaks the current quaternion back down
 * into XYZ angles in degrees for the starting value.
 */
package com.lowdragmc.photon.client.fx.timeline.property;

import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Animates the target's local rotation, as Euler angles in degrees (X, then Y, then Z). */
public final class RotationPropertyType implements PropertyType {
    public static final RotationPropertyType INSTANCE = new RotationPropertyType();

    private RotationPropertyType() {}

    @Override
    public String key() { return "transform.rotation"; }

    @Override
    public void apply(IFXObject target, float[] value) {
        // For example, {90, 0, 0} becomes a rotation of π/2 about X.
        target.transform().localRotation(new Quaternionf().rotationXYZ((float) Math.toRadians(value[0]),
                (float) Math.toRadians(value[1]), (float) Math.toRadians(value[2])));
    }

    public AnimatedProperty create(IFXObject target) {
        // Euler angles for a rotation are not unique, so the angles read back can differ from the
        // ones applied while describing the same rotation.
        Vector3f angles = target.transform().localRotation().getEulerAnglesXYZ(new Vector3f());
        float[] value = {(float) Math.toDegrees(angles.x), (float) Math.toDegrees(angles.y), (float) Math.toDegrees(angles.z)};
        return new AnimatedProperty(this, value, AnimatedProperty.seedChannels(value), -Float.MAX_VALUE, Float.MAX_VALUE);
    }
}
