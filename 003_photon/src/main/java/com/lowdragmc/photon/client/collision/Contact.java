package com.lowdragmc.photon.client.collision;

import org.jetbrains.annotations.Nullable;

/**
 * A single collision hit: the time of impact {@code t}, the surface normal, the contact point,
 * the velocity at contact, the source {@link #kind} with its surface {@link #key}, and an
 * optional source-specific {@link #payload}. {@link #identity} combines key and kind.
 */
public final class Contact {

    public static final byte BLOCK = 0;
    public static final byte FLUID = 1;
    public static final byte ENTITY = 2;
    public static final byte COLLIDER = 3;

    public double t;
    public double nx;
    public double ny;
    public double nz;
    /** Contact point (world space). */
    public double px;
    public double py;
    public double pz;
    /** Velocity at contact. */
    public double vx;
    public double vy;
    public double vz;
    public byte kind;
    /** Surface key written by the source ({@link Contact#identity} = key * 4 + kind). */
    public long key;
    /** Source-specific payload. */
    @Nullable
    public Object payload;
    public boolean trigger;

    public long identity() {
        return key * 4L + kind;
    }
}
