package com.lowdragmc.photon.client.collision;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Data describing a particle collision: the host-visible subset of the internal {@link Contact},
 * enough to spawn an effect at the hit.
 */
public record CollisionEvent(
        CollisionEvent.Type type,
        Vector3f position,
        Vector3f normal,
        byte kind,
        @Nullable Object target,
        long key,
        float speed
) {

    public enum Type {
        IMPACT,
        DEATH,
        TRIGGER_ENTER,
        TRIGGER_EXIT
    }

    /** Builds an event of the given type from a contact and the particle's speed. */
    public static CollisionEvent of(Type type, Contact contact, double speed) {
        return new CollisionEvent(type,
                new Vector3f((float) contact.px, (float) contact.py, (float) contact.pz),
                new Vector3f((float) contact.nx, (float) contact.ny, (float) contact.nz),
                contact.kind, contact.payload, contact.key, (float) speed);
    }

    /** A defensive copy of the contact position, safe for the host to retain or mutate. */
    @Override
    public Vector3f position() {
        return new Vector3f(this.position);
    }

    /** A defensive copy of the surface normal, safe for the host to retain or mutate. */
    @Override
    public Vector3f normal() {
        return new Vector3f(this.normal);
    }

    @Override
    @Nullable
    public Object target() {
        return this.target;
    }

    /** The contact key combined with its {@link #kind}: {@code key * 4 + kind}. */
    public long identity() {
        return key * 4L + kind;
    }
}
