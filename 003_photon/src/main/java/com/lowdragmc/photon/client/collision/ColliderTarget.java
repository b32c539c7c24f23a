package com.lowdragmc.photon.client.collision;

import org.jetbrains.annotations.Nullable;

/**
 * A solid that particles are shape-cast against, in world units. It is immutable: the
 * {@code moving}, {@code framed} and {@code relativeTo} methods return copies. Only the
 * fields its {@link Shape} uses are populated.
 * <p>
 * Besides its geometry it carries:
 * <ul>
 *   <li>an optional <b>query frame</b> ({@link #framed}), a basis used by {@link #toLocal} /
 *       {@link #toWorld} to map points around {@code cx/cy/cz};</li>
 *   <li>a <b>motion velocity</b> ({@link #mx}/{@link #my}/{@link #mz}, set by {@link #moving}).
 *       It is not part of the query geometry, so the cast paths ignore it.</li>
 * </ul>
 */
public final class ColliderTarget {

    /** The resolvable primitive. */
    public enum Shape {
        /** Infinite plane through {@code (cx, cy, cz)} with the unit normal stored in {@code axes[3..5]}. */
        PLANE,
        /** Oriented box centred at {@code (cx, cy, cz)} in the {@link #axes frame}, half-extents {@code ex/ey/ez}. With an identity frame it is an axis-aligned box. */
        BOX,
        /** Sphere centred at {@code (cx, cy, cz)}, radius {@code radius}. */
        SPHERE
    }

    public final Shape shape;
    /** Whether this collider is a trigger volume. */
    public final boolean trigger;
    /** Index of this target, carried through unchanged by every copy. */
    public final long index;
    /** The object this target came from, or {@code null}. */
    public final @Nullable Object source;

    /** Centre of the collider; for a plane, a point on it. */
    public final double cx, cy, cz;

    /**
     * Basis vectors flattened: {@code axes[i*3 + j]} is component {@code j} of vector {@code i}.
     * For a box these are the three orthonormal edge directions along which {@code ex/ey/ez}
     * are measured; for a plane the unit normal is vector 1 and the rest is zero. A sphere
     * leaves it zeroed.
     */
    final double[] axes;
    /** {@link Shape#BOX} half-extents along the three axes, always non-negative. Other shapes leave them zero. */
    final double ex, ey, ez;
    /** {@link Shape#SPHERE} radius, never negative. The other shapes leave it zero. */
    final double radius;
    /**
     * Motion velocity of the collider, for use by the collision response. Not read by the
     * geometric queries of this class.
     */
    public final double mx, my, mz;

    /** Basis of the query frame used by {@link #toLocal}/{@link #toWorld}, or {@code null} for plain translation. */
    @Nullable
    private final double[] frame;

    private ColliderTarget(Shape shape, boolean trigger, long index, @Nullable Object source, double cx, double cy, double cz, double[] axes, double ex, double ey, double ez, double radius, double mx, double my, double mz, @Nullable double[] frame) {
        this.shape = shape;
        this.trigger = trigger;
        this.index = index;
        this.source = source;
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.axes = axes;
        this.ex = ex;
        this.ey = ey;
        this.ez = ez;
        this.radius = radius;
        this.mx = mx;
        this.my = my;
        this.mz = mz;
        this.frame = frame;
    }

    /** A copy carrying the given motion velocity; everything else, including the frame, is shared. */
    public ColliderTarget moving(double mx, double my, double mz) {
        return new ColliderTarget(shape, trigger, index, source, cx, cy, cz, axes, ex, ey, ez, radius, mx, my, mz, frame);
    }

    /** A copy bound to a query frame for {@link #toLocal}/{@link #toWorld}. */
    public ColliderTarget framed(double[] frame) {
        return new ColliderTarget(shape, trigger, index, source, cx, cy, cz, axes, ex, ey, ez, radius, mx, my, mz, frame);
    }

    /**
     * Maps a world point into the bound query frame's coordinates ({@code cx/cy/cz} origin): translation
     * {@code (-cx,-cy,-cz)}, then the frame's inverse basis. Returns {@code false} when the frame is singular.
     */
    public boolean toLocal(double px, double py, double pz, double[] out) {
        double ox = px - cx;
        double oy = py - cy;
        double oz = pz - cz;
        if (frame == null) {
            out[0] = ox;
            out[1] = oy;
            out[2] = oz;
            return true;
        }
        double[] f = frame;
        // Inverse of the column-major basis (column a = {f[3a], f[3a+1], f[3a+2]}), applied as its transpose via cofactors of the columns.
        double yzx = f[4] * f[8] - f[5] * f[7]; // (B_y x B_z).x = B[1].y*B[2].z - B[1].z*B[2].y
        double yzy = f[5] * f[6] - f[3] * f[8]; // (B_y x B_z).y
        double yzz = f[3] * f[7] - f[4] * f[6]; // (B_y x B_z).z
        double zxx = f[7] * f[2] - f[8] * f[1]; // (B_z x B_x).x = B[2].y*B[0].z - B[2].z*B[0].y
        double zxy = f[8] * f[0] - f[6] * f[2]; // (B_z x B_x).y
        double zxz = f[6] * f[1] - f[7] * f[0]; // (B_z x B_x).z
        double xyx = f[1] * f[5] - f[2] * f[4]; // (B_x x B_y).x = B[0].y*B[1].z - B[0].z*B[1].y
        double xyy = f[2] * f[3] - f[0] * f[5]; // (B_x x B_y).y
        double xyz = f[0] * f[4] - f[1] * f[3]; // (B_x x B_y).z
        double det = f[0] * yzx + f[1] * yzy + f[2] * yzz; // B_x . (B_y x B_z)
        if (!(Math.abs(det) > 1.0e-12d)) {
            return false;
        }
        out[0] = (ox * yzx + oy * yzy + oz * yzz) / det;
        out[1] = (ox * zxx + oy * zxy + oz * zxz) / det;
        out[2] = (ox * xyx + oy * xyy + oz * xyz) / det;
        return true;
    }

    /** Maps a point in the bound frame's {@code cx/cy/cz}-anchored coordinates back to world: {@code (cx,cy,cz) + B·local}. The inverse of {@link #toLocal}. */
    public void toWorld(double lx, double ly, double lz, double[] out) {
        if (frame == null) {
            out[0] = cx + lx;
            out[1] = cy + ly;
            out[2] = cz + lz;
            return;
        }
        double[] f = frame;
        out[0] = cx + lx * f[0] + ly * f[3] + lz * f[6];
        out[1] = cy + lx * f[1] + ly * f[4] + lz * f[7];
        out[2] = cz + lx * f[2] + ly * f[5] + lz * f[8];
    }

    /**
     * A copy whose motion velocity is taken relative to the velocity {@code (vhx, vhy, vhz)} and multiplied by
     * {@code scale}: {@code (m - vh) * scale}. A zero velocity with {@code scale == 1} returns this unchanged.
     */
    public ColliderTarget relativeTo(double vhx, double vhy, double vhz, double scale) {
        return vhx == 0.0d && vhy == 0.0d && vhz == 0.0d && scale == 1.0d
                ? this
                : moving((mx - vhx) * scale, (my - vhy) * scale, (mz - vhz) * scale);
    }

    /** A plane through {@code (px, py, pz)} with unit normal {@code (nx, ny, nz)}; a zero normal falls back to world +Y. */
    public static ColliderTarget plane(long index, @Nullable Object source, boolean trigger, double px, double py, double pz, double nx, double ny, double nz) {
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1.0e-12d) {
            nx = 0; ny = 1; nz = 0; len = 1;
        }
        // The normalised normal is stored as the second basis vector of axes.
        return new ColliderTarget(Shape.PLANE, trigger, index, source, px, py, pz,
                new double[] {0, 0, 0, nx / len, ny / len, nz / len, 0, 0, 0},
                0, 0, 0, 0, 0, 0, 0, null);
    }

    /** A sphere of {@code radius} (clamped non-negative) centred at {@code (cx, cy, cz)}. */
    public static ColliderTarget sphere(long index, @Nullable Object source, boolean trigger, double cx, double cy, double cz, double radius) {
        return new ColliderTarget(Shape.SPHERE, trigger, index, source, cx, cy, cz, new double[9],
                0, 0, 0, radius > 0 ? radius : 0, 0, 0, 0, null);
    }

    /**
     * An oriented box: {@code axes} are three edge directions of the box, made orthonormal by
     * {@link #orthonormal}, and {@code ex/ey/ez} the half-extents along them (taken as absolute values,
     * {@code NaN} becoming zero).
     * @return the box target, or {@code null} when {@code axes} do not span at least two independent directions.
     */
    @Nullable
    public static ColliderTarget box(long index, @Nullable Object source, boolean trigger, double cx, double cy, double cz, double[] axes, double ex, double ey, double ez) {
        double[] unit = orthonormal(axes);
        return unit == null ? null : new ColliderTarget(Shape.BOX, trigger, index, source, cx, cy, cz, unit, extent(ex), extent(ey), extent(ez), 0, 0, 0, 0, null);
    }

    /** The absolute value of a half-extent, with {@code NaN} collapsing to zero. */
    private static double extent(double e) {
        return e != e ? 0d : Math.abs(e);
    }

    /**
     * An orthonormal basis built from the three frame axes: the longest is normalised, the second longest is
     * made perpendicular to it and normalised, and the third is their cross product. Returns {@code null} when
     * the two longest axes do not span a plane.
     */
    @Nullable
    private static double[] orthonormal(double[] axes) {
        double[] len = new double[3];
        for (int a = 0; a < 3; a++) {
            len[a] = Math.sqrt(axes[a * 3] * axes[a * 3] + axes[a * 3 + 1] * axes[a * 3 + 1] + axes[a * 3 + 2] * axes[a * 3 + 2]);
        }
        // Sort the basis by descending length so the dominant axis is primary, the perpendicular seed second, and the cross-product third.
        int p = len[0] >= len[1] ? (len[0] >= len[2] ? 0 : 2) : (len[1] >= len[2] ? 1 : 2);
        int s = (p + 1) % 3;
        int t = (p + 2) % 3;
        if (len[t] > len[s]) {
            int swap = s;
            s = t;
            t = swap;
        }
        if (!(len[s] > 1.0e-9d)) {
            return null; // fewer than two independent axes
        }
        double[] u = new double[9];
        for (int i = 0; i < 3; i++) {
            u[p * 3 + i] = axes[p * 3 + i] / len[p];
        }
        double dot = 0;
        for (int i = 0; i < 3; i++) {
            dot += axes[s * 3 + i] * u[p * 3 + i];
        }
        double mag = 0;
        for (int i = 0; i < 3; i++) {
            u[s * 3 + i] = axes[s * 3 + i] - dot * u[p * 3 + i];
            mag += u[s * 3 + i] * u[s * 3 + i];
        }
        mag = Math.sqrt(mag);
        if (!(mag > 1.0e-9d)) {
            return null; // the seed was parallel to the primary: the two are dependent
        }
        for (int i = 0; i < 3; i++) {
            u[s * 3 + i] /= mag;
        }
        int from = p * 3;
        int to = s * 3;
        int third = t * 3;
        u[third] = u[from + 1] * u[to + 2] - u[from + 2] * u[to + 1];
        u[third + 1] = u[from + 2] * u[to] - u[from] * u[to + 2];
        u[third + 2] = u[from] * u[to + 1] - u[from + 1] * u[to];
        return u;
    }

    // ---- cast --------------------------------------------------------------

    /**
     * Shape-casts the particle sphere along {@code (dx, dy, dz)} against this collider, writing the
     * contact into {@code out} with a world-space normal. Dispatches to the {@link BoxCast} kernels; the
     * oriented box projects the particle into its {@code axes} basis and rotates the normal back.
     */
    boolean cast(double px, double py, double pz, double r, double dx, double dy, double dz, double tol, BoxCast.Hit out) {
        return switch (shape) {
            case PLANE -> BoxCast.sphereVsPlane(px, py, pz, r, dx, dy, dz, cx, cy, cz, axes[3], axes[4], axes[5], tol, out);
            case SPHERE -> BoxCast.sphereVsSphere(px, py, pz, r, dx, dy, dz, cx, cy, cz, radius, tol, out);
            case BOX -> {
                // Resolve the particle against the box in its own frame: project position and sweep onto the basis,
                // run the axis-aligned kernel, then rotate the resulting normal back to world.
                double ox = px - cx;
                double oy = py - cy;
                double oz = pz - cz;
                double lx = dot(0, ox, oy, oz);
                double ly = dot(1, ox, oy, oz);
                double lz = dot(2, ox, oy, oz);
                double mx = dot(0, dx, dy, dz);
                double my = dot(1, dx, dy, dz);
                double mz = dot(2, dx, dy, dz);
                if (!BoxCast.boxVsBox(lx, ly, lz, r, r, r, mx, my, mz, -ex, -ey, -ez, ex, ey, ez, tol, tol, tol, out)) {
                    yield false;
                }
                double nx = out.nx;
                double ny = out.ny;
                double nz = out.nz;
                out.set(out.t, nx * axes[0] + ny * axes[3] + nz * axes[6], nx * axes[1] + ny * axes[4] + nz * axes[7], nx * axes[2] + ny * axes[5] + nz * axes[8]);
                yield true;
            }
        };
    }

    /**
     * Unswept penetration depth of the particle sphere into this collider, or {@code 0} when it does not
     * overlap by more than {@code tol}. On a positive result the unit normal pointing from the collider
     * towards the particle is written into {@code out}; on {@code 0} {@code out} is untouched.
     */
    double separation(double px, double py, double pz, double r, double tol, BoxCast.Hit out) {
        double ox = px - cx;
        double oy = py - cy;
        double oz = pz - cz;
        switch (shape) {
            case SPHERE -> {
                // Overlap measured against the combined radius R+r.
                var dist = Math.sqrt(ox * ox + oy * oy + oz * oz);
                var depth = radius + r - dist;
                if (depth <= tol) return 0.0d;
                if (dist < 1.0e-12d) out.set(0.0d, 0.0d, 1.0d, 0.0d);
                else out.set(0.0d, ox / dist, oy / dist, oz / dist);
                return depth;
            }
            case PLANE -> {
                double d = ox * axes[3] + oy * axes[4] + oz * axes[5];
                if (d < -tol || d >= r - tol) return 0.0d; // behind the plane, or not overlapping by more than tol
                out.set(0.0d, axes[3], axes[4], axes[5]);
                return r - d;
            }
            default -> {
                // Box: any axis without overlap beyond tol means no penetration; otherwise push out along the axis of least depth.
                double bestDepth = Double.POSITIVE_INFINITY;
                int bestAxis = 0;
                double bestSign = 1.0d;
                for (int a = 0; a < 3; a++) {
                    double d = dot(a, ox, oy, oz);
                    double e = a == 0 ? ex : a == 1 ? ey : ez;
                    double depth = e + r - Math.abs(d);
                    if (depth <= tol) return 0.0d;
                    if (depth < bestDepth) {
                        bestDepth = depth;
                        bestAxis = a;
                        bestSign = d >= 0.0d ? 1.0d : -1.0d;
                    }
                }
                out.set(0.0d, axes[bestAxis * 3] * bestSign, axes[bestAxis * 3 + 1] * bestSign, axes[bestAxis * 3 + 2] * bestSign);
                return bestDepth;
            }
        }
    }

    // ---- narrow phase ------------------------------------------------------

    /**
     * True when {@code (px, py, pz)} lies inside this collider inflated by {@code r}; for a plane, when it
     * is less than {@code r} in front of it.
     */
    boolean contains(double px, double py, double pz, double r) {
        double ox = px - cx;
        double oy = py - cy;
        double oz = pz - cz;
        return switch (shape) {
            case PLANE -> ox * axes[3] + oy * axes[4] + oz * axes[5] < r;
            case SPHERE -> {
                double sum = radius + r;
                yield ox * ox + oy * oy + oz * oz < sum * sum;
            }
            case BOX -> Math.abs(dot(0, ox, oy, oz)) < ex + r
                    && Math.abs(dot(1, ox, oy, oz)) < ey + r
                    && Math.abs(dot(2, ox, oy, oz)) < ez + r;
        };
    }

    /** Writes the closest point on the collider to {@code (px, py, pz)} into {@code out}, in world coordinates. */
    void closestPoint(double px, double py, double pz, double[] out) {
        double ox = px - cx;
        double oy = py - cy;
        double oz = pz - cz;
        switch (shape) {
            case SPHERE -> {
                double len = Math.sqrt(ox * ox + oy * oy + oz * oz);
                double s = len < 1.0e-12d ? 0.0d : radius / len;
                out[0] = cx + ox * s; out[1] = cy + oy * s; out[2] = cz + oz * s;
            }
            case PLANE -> {
                double d = ox * axes[3] + oy * axes[4] + oz * axes[5];
                out[0] = px - axes[3] * d; out[1] = py - axes[4] * d; out[2] = pz - axes[5] * d; // project onto the plane
            }
            case BOX -> {
                double lx = CollisionQuery.clamp(dot(0, ox, oy, oz), -ex, ex);
                double ly = CollisionQuery.clamp(dot(1, ox, oy, oz), -ey, ey);
                double lz = CollisionQuery.clamp(dot(2, ox, oy, oz), -ez, ez);
                out[0] = cx + lx * axes[0] + ly * axes[3] + lz * axes[6]; // inverse of dot() for each clamped coordinate
                out[1] = cy + lx * axes[1] + ly * axes[4] + lz * axes[7];
                out[2] = cz + lx * axes[2] + ly * axes[5] + lz * axes[8];
            }
        }
    }

    // ---- frame helpers -----------------------------------------------------

    /** Projects {@code (x, y, z)} onto basis vector {@code axis}: {@code (x,y,z) · A_axis}. */
    private double dot(int axis, double x, double y, double z) {
        return x * axes[axis * 3] + y * axes[axis * 3 + 1] + z * axes[axis * 3 + 2];
    }
}
