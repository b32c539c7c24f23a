package com.lowdragmc.photon.client.collision;

/**
 * Swept and static overlap tests of boxes, spheres, planes and rays against static shapes.
 *
 * <p>Outputs go into caller-owned scratch ({@link Hit} or arrays) so the tests run allocation-free.
 */
public final class BoxCast {

    private BoxCast() {}

    /** Outputs of a swept test — caller-owned scratch, mutated in place. */
    public static final class Hit {
        /** Time of impact in {@code [0, 1]} along the motion for this step. */
        public double t;
        /** Unit contact normal, opposing the motion into the hit surface. */
        public double nx, ny, nz;

        public void set(double t, double nx, double ny, double nz) {
            this.t = t;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }

    /** Upper bound on a test tolerance. */
    private static final double MAX_TOLERANCE = 1.0 / 64.0;

    /**
     * Per-test tolerance scaled with the magnitude of {@code coordinate}, clamped to
     * {@code [1e-7, MAX_TOLERANCE]}.
     */
    public static double tolerance(double coordinate) {
        double tol = Math.abs(coordinate) * 4.76837158203125E-7; // 2^-21
        return tol > MAX_TOLERANCE ? MAX_TOLERANCE : (tol > 1.0E-7 ? tol : 1.0E-7);
    }

    private static final double STATIC = 1e-12; // direction component this small = parallel/resting

    /**
     * Swept box vs box via the slab method on the Minkowski-expanded static box. {@code hx/hy/hz} are the
     * moving box's half extents, {@code tx/ty/tz} the per-axis tolerances.
     */
    public static boolean boxVsBox(double mcx, double mcy, double mcz, double hx, double hy, double hz,
                                   double dx, double dy, double dz,
                                   double mminX, double mminY, double mminZ, double mmaxX, double mmaxY, double mmaxZ,
                                   double tx, double ty, double tz, Hit hit) {
        double entry = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        int ax = -1;
        double lo, hi, t1, t2, t;
        // X axis
        lo = mminX - hx;
        hi = mmaxX + hx;
        if (Math.abs(dx) < STATIC) {
            if (mcx <= lo + tx || mcx >= hi - tx) return false; // parallel + centre outside = never overlaps
        } else {
            t1 = (lo - mcx) / dx;
            t2 = (hi - mcx) / dx;
            t = Math.min(t1, t2);
            if (t > entry) { entry = t; ax = 0; }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        // Y axis
        lo = mminY - hy;
        hi = mmaxY + hy;
        if (Math.abs(dy) < STATIC) {
            if (mcy <= lo + ty || mcy >= hi - ty) return false;
        } else {
            t1 = (lo - mcy) / dy;
            t2 = (hi - mcy) / dy;
            t = Math.min(t1, t2);
            if (t > entry) { entry = t; ax = 1; }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        // Z axis
        lo = mminZ - hz;
        hi = mmaxZ + hz;
        if (Math.abs(dz) < STATIC) {
            if (mcz <= lo + tz || mcz >= hi - tz) return false;
        } else {
            t1 = (lo - mcz) / dz;
            t2 = (hi - mcz) / dz;
            t = Math.min(t1, t2);
            if (t > entry) { entry = t; ax = 2; }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (ax < 0 || entry > exit || entry > 1 || exit <= 0) return false;
        // Time intervals are fractions of the motion: scale by speed to compare with the tolerances.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if ((exit - Math.max(entry, 0)) * speed <= Math.max(tx, Math.max(ty, tz))) return false; // grazing touch
        if (entry < 0) {
            // Already overlapping: only an overlap within the entry axis' tolerance is reported, at t = 0.
            double dSpeed = ax == 0 ? Math.abs(dx) : ax == 1 ? Math.abs(dy) : Math.abs(dz);
            if (-entry * dSpeed > (ax == 0 ? tx : ax == 1 ? ty : tz)) return false;
            entry = 0;
        }
        double d = ax == 0 ? dx : ax == 1 ? dy : dz;
        double s = d > 0 ? -1 : 1;
        hit.set(entry, ax == 0 ? s : 0, ax == 1 ? s : 0, ax == 2 ? s : 0);
        return true;
    }

    /**
     * Penetration depths of a box overlapping a static box, per direction: {@code out[0..5] =
     * +x,-x,+y,-y,+z,-z}. Returns {@code false} (leaving {@code out} untouched) when any depth is within
     * its axis tolerance.
     */
    public static boolean pushes(double cx, double cy, double cz, double hx, double hy, double hz,
                                 double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                 double tx, double ty, double tz, double[] out) {
        double px = maxX - (cx - hx), nx = cx + hx - minX;
        double py = maxY - (cy - hy), ny = cy + hy - minY;
        double pz = maxZ - (cz - hz), nz = cz + hz - minZ;
        if (px <= tx || nx <= tx || py <= ty || ny <= ty || pz <= tz || nz <= tz) return false;
        out[0] = px;
        out[1] = nx;
        out[2] = py;
        out[3] = ny;
        out[4] = pz;
        out[5] = nz;
        return true;
    }

    /** Whether a box overlaps a static box by more than the per-axis tolerances. */
    public static boolean overlaps(double cx, double cy, double cz, double hx, double hy, double hz,
                                   double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                   double tx, double ty, double tz) {
        return cx + hx > minX + tx && cx - hx < maxX - tx
                && cy + hy > minY + ty && cy - hy < maxY - ty
                && cz + hz > minZ + tz && cz - hz < maxZ - tz;
    }

    /**
     * Swept sphere vs plane through {@code (px,py,pz)} with normal {@code (nx,ny,nz)}. Only approaching
     * motion hits; a sphere already sunk deeper than {@code tol} is ignored.
     */
    public static boolean sphereVsPlane(double cx, double cy, double cz, double r,
                                        double dx, double dy, double dz,
                                        double px, double py, double pz, double nx, double ny, double nz,
                                        double tol, Hit hit) {
        double gap = (cx - px) * nx + (cy - py) * ny + (cz - pz) * nz - r;
        if (gap < -tol) return false;
        double closing = -(dx * nx + dy * ny + dz * nz);
        if (closing <= STATIC) return false; // parallel or moving away
        double t = Math.max(0, gap / closing);
        if (t > 1) return false;
        hit.set(t, nx, ny, nz);
        return true;
    }

    /**
     * Swept sphere vs static sphere. Only approaching motion hits; an overlap within {@code tol} hits at
     * t = 0, deeper overlaps are ignored.
     */
    public static boolean sphereVsSphere(double cx, double cy, double cz, double r,
                                         double dx, double dy, double dz,
                                         double sx, double sy, double sz, double radius, double tol, Hit hit) {
        double ox = cx - sx, oy = cy - sy, oz = cz - sz;
        double reach = r + radius;
        double a = dx * dx + dy * dy + dz * dz;
        double distance = Math.sqrt(ox * ox + oy * oy + oz * oz);
        double approach = ox * dx + oy * dy + oz * dz;
        if (a < 1e-12 || approach >= -1e-9 * Math.sqrt(a) * distance) return false; // resting or separating
        if (distance < reach) {
            if (reach - distance > tol || distance < 1e-12) return false;
            hit.set(0, ox / distance, oy / distance, oz / distance);
            return true;
        }
        double b = 2 * approach;
        double c = (distance - reach) * (distance + reach);
        double disc = b * b - 4 * a * c;
        if (disc < 0) return false;
        double t = (-b - Math.sqrt(disc)) / (2 * a);
        if (t < 0 || t > 1) return false;
        double hx = ox + dx * t, hy = oy + dy * t, hz = oz + dz * t;
        double length = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (length < 1e-12) return false;
        hit.set(t, hx / length, hy / length, hz / length);
        return true;
    }

    public static boolean rayVsBox(double px, double py, double pz, double rdx, double rdy, double rdz,
                                   double mminX, double mminY, double mminZ, double mmaxX, double mmaxY, double mmaxZ,
                                   Hit hit) {
        // Starting strictly inside the box: hit at t = 0, normal opposing the dominant direction component.
        if (px > mminX && px < mmaxX && py > mminY && py < mmaxY && pz > mminZ && pz < mmaxZ) {
            double ax = Math.abs(rdx), ay = Math.abs(rdy), az = Math.abs(rdz);
            if (ax >= ay && ax >= az) hit.set(0, rdx > 0 ? -1 : 1, 0, 0);
            else if (ay >= az) hit.set(0, 0, rdy > 0 ? -1 : 1, 0);
            else hit.set(0, 0, 0, rdz > 0 ? -1 : 1);
            return true;
        }
        double entry = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        int ax = -1;
        double lo, hi, t1, t2, t;
        if (Math.abs(rdx) < STATIC) {
            if (px < mminX || px > mmaxX) return false;
        } else {
            lo = mminX;
            hi = mmaxX;
            t1 = (lo - px) / rdx;
            t2 = (hi - px) / rdx;
            t = Math.min(t1, t2);
            if (t > entry) {
                entry = t;
                ax = 0;
            }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (Math.abs(rdy) < STATIC) {
            if (py < mminY || py > mmaxY) return false;
        } else {
            lo = mminY;
            hi = mmaxY;
            t1 = (lo - py) / rdy;
            t2 = (hi - py) / rdy;
            t = Math.min(t1, t2);
            if (t > entry) {
                entry = t;
                ax = 1;
            }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (Math.abs(rdz) < STATIC) {
            if (pz < mminZ || pz > mmaxZ) return false;
        } else {
            lo = mminZ;
            hi = mmaxZ;
            t1 = (lo - pz) / rdz;
            t2 = (hi - pz) / rdz;
            t = Math.min(t1, t2);
            if (t > entry) {
                entry = t;
                ax = 2;
            }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (ax < 0 || entry > exit || entry > 1 || entry < 0) return false;
        double d = ax == 0 ? rdx : ax == 1 ? rdy : rdz;
        double s = d > 0 ? -1 : 1;
        hit.set(entry, ax == 0 ? s : 0, ax == 1 ? s : 0, ax == 2 ? s : 0);
        return true;
    }
}
