/*
 * Holds the editable collider settings (shape, box size, sphere radius and trigger flag) that the
 * configurator edits and the persistence layer saves. It also hands out a Runtime whose radius and
 * trigger values are built from this config's getters, so bindings start from the configured
 * numbers.
 */
package com.lowdragmc.photon.client.gameobject.collider;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.photon.client.gameobject.RuntimeValue;

import lombok.Getter;
import lombok.Setter;

import org.joml.Vector3f;

/**
 * Configurable shape, size, radius and trigger flag of a collider.
 */
@Getter
@Setter
public class ColliderConfig implements IConfigurable, IPersistedSerializable {
    /**
     * Callers treat any shape other than Plane and Sphere as a box.
     */
    public enum Shape { Plane, Box, Sphere }

    @Configurable(name = "ColliderConfig.shape", tips = "photon.collider.shape")
    protected Shape shape = Shape.Plane;
    /// Full dimensions along local X/Y/Z, used by Box.
    @Configurable(name = "ColliderConfig.size", tips = "photon.collider.size")
    protected Vector3f size = new Vector3f(1, 1, 1);
    /// Radius used by Sphere.
    @Configurable(name = "ColliderConfig.radius", tips = "photon.collider.radius")
    @ConfigNumber(range = {0, 1000.0}, wheel = .1)
    protected float radius = 0.5f;
    @Configurable(name = "ColliderConfig.trigger", tips = "photon.collider.trigger")
    protected boolean trigger = false;

    /**
     * A null shape reads as Plane, so callers that switch on the result never receive null.
     */
    public Shape getShape() {
        return shape == null ? Shape.Plane : shape;
    }

    public Runtime createRuntime() {
        return new Runtime(this);
    }

    /**
     * Runtime-only collider state exposed for bindings.
     */
    public static class Runtime {
        public final RuntimeValue<Float> radius;
        public final RuntimeValue<Boolean> trigger;

        /**
         * Each value is built from a method reference bound to the given config instance, not to a
         * copied number.
         */
        public Runtime(ColliderConfig config) {
            radius = new RuntimeValue<>(config::getRadius);
            trigger = new RuntimeValue<>(config::isTrigger);
        }

        /**
         * Clears both values; ColliderObject.reset calls this for its runtime.
         */
        public void clear() {
            radius.clear();
            trigger.clear();
        }
    }
}
