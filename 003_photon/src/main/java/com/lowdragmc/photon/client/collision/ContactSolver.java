package com.lowdragmc.photon.client.collision;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * <b>The response kernel that turns a {@link CollisionQuery} into particle motion.</b>
 *
 * <p>Each step the body's displacement is swept through the query. Solid hits are resolved
 * here (bounce, stick or kill), trigger crossings are reported and remembered, and the
 * resulting displacement is written back into {@link Body}. The query only reports.
 *
 * <p>Stateless: everything per-particle lives in {@link Body}, so one solver serves every
 * live particle.
 */
public final class ContactSolver {

    /** Per-particle inputs, persistent contact state and step outputs. */
    public static final class Body implements CollisionQuery.Exclusion {
        // ---- inputs ----
        public double cx, cy, cz, hx, hy, hz;
        public double vx, vy, vz;
        // ---- persistent state ----
        public double svx, svy, svz;
        public int previousAxes;
        public long previousTarget = -1L;
        public final long[] insideTriggers = new long[8];
        public int insideTriggerCount;
        /** Bounce and impact counters, kept across steps. */
        public int bounces, impacts;
        // ---- outputs ----
        public double moveX, moveY, moveZ;
        /** Axis bits of the axis-aligned planes contacted this step. */
        public int axes;
        public long target = -1L;
        public boolean touched;
        public double contactNx, contactNy, contactNz, contactVx, contactVy, contactVz;
        public boolean killed, stuck;
        public byte stuckKind;
        public long stuckKey;
        public double lifetimeLost;
        /** Trigger identities crossed this step, length = {@link #crossedCount}. */
        final long[] crossed = new long[8];
        int crossedCount;

        void resetOutputs() {
            moveX = moveY = moveZ = 0;
            axes = 0;
            target = -1L;
            touched = false;
            contactNx = contactNy = contactNz = contactVx = contactVy = contactVz = 0;
            killed = stuck = false;
            lifetimeLost = 0;
            crossedCount = 0;
        }

        boolean wasInside(long identity) {
            for (int i = 0; i < insideTriggerCount; i++) {
                if (insideTriggers[i] == identity) return true;
            }
            return false;
        }

        @Override
        public boolean excluded(long identity) {
            for (int i = 0; i < crossedCount; i++) {
                if (crossed[i] == identity) return true;
            }
            return false;
        }

        public int crossedCount() {
            return crossedCount;
        }

        public long crossed(int index) {
            return crossed[index];
        }
    }

    /** Event sink. */
    public interface Events {
        void impact(Contact contact, double speed);

        void killed(Contact contact);

        void triggerEnter(Contact contact);
    }

    /**
     * Solves one step of a particle.
     *
     * @param scratch length ≥ 3, used as a working buffer for translations.
     */
    public static void step(
            CollisionQuery query,
            CollisionScene scene,
            Body body,
            Params params,
            double dt,
            RandomSource random,
            @Nullable Events events,
            Contact contact,
            double[] scratch) {
        body.resetOutputs();
        double x = body.cx;
        double y = body.cy;
        double z = body.cz;
        // A non-finite centre leaves the outputs at their reset values, so the particle gets no
        // movement, no contact and is not killed this step.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        // The clamped half extents are written back into the body, so later steps start from the
        // clamped size.
        body.hx = halfExtent(body.hx, x);
        body.hy = halfExtent(body.hy, y);
        body.hz = halfExtent(body.hz, z);
        double mx = body.vx * dt;
        double my = body.vy * dt;
        double mz = body.vz * dt;
        // The query is prepared with the full step's displacement before both the de-penetration
        // test and any cast.
        query.prepare(scene, x, y, z, body.hx, body.hy, body.hz, mx, my, mz);

        // ---- de-penetration ----
        if (params.depenetrate && query.depenetrate(
                scene, x, y, z, body.hx, body.hy, body.hz, dt, params.maxDepenetration, scratch)) {
            // On success, scratch[0..2] holds the push-out translation, and it is counted in
            // moveX/Y/Z like any other motion.
            x += scratch[0];
            y += scratch[1];
            z += scratch[2];
        }

        double remaining = dt;
        int solved = 0;
        // The loop still runs with zero displacement when the scene has moving targets, so a
        // moving target can still reach a still particle; 1e-18 is a squared length, which is 1e-9
        // blocks.
        while (solved < params.maxContacts
                && (mx * mx + my * my + mz * mz > 1e-18 || scene.hasMovingTargets)) {
            int result =
                    query.cast(scene, x, y, z, body.hx, body.hy, body.hz, mx, my, mz, remaining, body, contact);
            // A result of 1 is a hit and 0 is a clear path; only a clear path applies the whole
            // remaining displacement.
            if (result != CollisionQuery.HIT) {
                if (result == CollisionQuery.NONE) {
                    x += mx;
                    y += my;
                    z += mz;
                }
                // Any other result drops the remaining displacement.
                break;
            }
            x += mx * contact.t;
            y += my * contact.t;
            z += mz * contact.t;
            // Everything left is scaled by the unused fraction; with t = 0.25, three quarters of
            // the displacement and of the remaining time carry on.
            double left = 1 - contact.t;
            mx *= left;
            my *= left;
            mz *= left;
            remaining *= left;

            // Triggers do not count toward maxContacts. Recording them in crossed makes excluded()
            // skip them on the next cast, so the same trigger is not hit again.
            if (contact.trigger) {
                // Triggers never touch motion.
                if (body.crossedCount < body.crossed.length) {
                    long identity = contact.identity();
                    body.crossed[body.crossedCount++] = identity;
                    // triggerEnter fires only for triggers not listed in insideTriggers, which
                    // this method reads but never writes.
                    if (!body.wasInside(identity)) {
                        if (events != null) events.triggerEnter(contact);
                        if (params.killOnTriggerEnter) {
                            body.killed = true;
                            if (events != null) events.killed(contact);
                            break;
                        }
                    }
                    continue;
                }
                // No room left to exclude another trigger.
                break;
            }

            // Only solid contacts use up the contact budget.
            solved++;
            boolean done = respond(body, params, contact, random, events, mx, my, mz, remaining, scratch);
            // respond() always writes the new remaining displacement into scratch. It is zero
            // after a kill and the surface's own motion after a stick.
            mx = scratch[0];
            my = scratch[1];
            mz = scratch[2];
            if (!done) continue;
            if (body.stuck) {
                // Snap flush at the hit point and glue.
                x += mx;
                y += my;
                z += mz;
            }
            // Zeroing here keeps the budget check after the loop from casting again once the step
            // has ended.
            mx = my = mz = 0;
            break;
        }

        // Any cast result other than 0 or 1 gives fraction 0, so the particle stays where it is.
        if (solved >= params.maxContacts
                && mx * mx + my * my + mz * mz > 1e-18) {
            // Contact budget exhausted: stop flush at the next clear point instead of
            // clipping through whatever is behind.
            int result =
                    query.cast(scene, x, y, z, body.hx, body.hy, body.hz, mx, my, mz, remaining, body, contact);
            double fraction =
                    result == CollisionQuery.NONE ? 1 : (result == CollisionQuery.HIT ? contact.t : 0);
            x += mx * fraction;
            y += my * fraction;
            z += mz * fraction;
        }

        // The reported move is measured from the original centre, so it includes the
        // de-penetration.
        body.moveX = x - body.cx;
        body.moveY = y - body.cy;
        body.moveZ = z - body.cz;
    }

    /**
     * The per-contact response. Returns true when the step ends (sticky settle or death);
     * {@code scratch} receives the new remaining displacement.
     */
    private static boolean respond(
            Body body,
            Params params,
            Contact contact,
            RandomSource random,
            @Nullable Events events,
            double mx,
            double my,
            double mz,
            double remaining,
            double[] scratch) {
        double nx = contact.nx, ny = contact.ny, nz = contact.nz;
        double ctvx = contact.vx, ctvy = contact.vy, ctvz = contact.vz;
        // The speed is derived from the displacement still left, because earlier bounces this step
        // may have changed it; mx = 0.3 with remaining = 0.5 gives 0.6. If no time is left, the
        // stored velocity is used.
        double tvx = remaining > 0 ? mx / remaining : body.vx;
        double tvy = remaining > 0 ? my / remaining : body.vy;
        double tvz = remaining > 0 ? mz / remaining : body.vz;
        body.touched = true;
        body.contactNx = nx;
        body.contactNy = ny;
        body.contactNz = nz;
        body.contactVx = ctvx;
        body.contactVy = ctvy;
        body.contactVz = ctvz;

        // Impact speed is against the contacted surface, not the world.
        double vn = -((tvx - ctvx) * nx + (tvy - ctvy) * ny + (tvz - ctvz) * nz);
        // Only exactly axis-aligned unit normals get a plane bit; any other normal is tracked by
        // target identity instead.
        int bit = axisBit(nx, ny, nz);
        boolean newTarget;
        if (bit != 0) {
            // True only when this plane was contacted neither in the previous step nor earlier in
            // this step.
            newTarget = (body.previousAxes & bit) == 0 && (body.axes & bit) == 0;
            body.axes |= bit;
        } else {
            long identity = contact.identity();
            // Only the latest non-axis target is stored, so alternating between two such targets
            // counts each contact as new.
            newTarget = body.previousTarget != identity && body.target != identity;
            body.target = identity;
        }
        // Resting: the normal speed stays within what gravity builds up along the normal.
        double gravityStep = params.gravityStep;
        // With gravityStep = 0.04 and ny = 1, a normal speed up to 0.080001 counts as resting. A
        // normal facing against gravity's sign allows only 1e-6.
        boolean resting = vn <= 2 * Math.abs(gravityStep)
                * Math.max(0, gravityStep >= 0 ? ny : -ny) + 1e-6;
        // Repeated contacts with the same plane or target, and resting contacts, never count as
        // impacts.
        boolean newImpact = newTarget && !resting;
        if (newImpact) {
            body.impacts++;
            // The impact counter advances even when the speed is too low for the event.
            if (events != null && vn >= params.minImpactSpeed) events.impact(contact, vn);
        }

        // Kill decision: contact removal, speed kill, killAfterImpacts.
        boolean kill = params.removeOnContact
                || (params.maxKillSpeed > 0 && vn > params.maxKillSpeed)
                || (newImpact && params.killAfterImpacts > 0 && body.impacts >= params.killAfterImpacts);
        if (kill) {
            body.killed = true;
            if (events != null) events.killed(contact);
            scratch[0] = scratch[1] = scratch[2] = 0;
            return true;
        }

        // Sticking wins over every bounce setting, and the body keeps the surface velocity as its
        // own.
        if (params.stick) {
            // Fold onto the surface: take the surface velocity and glue.
            body.stuck = true;
            body.stuckKind = contact.kind;
            body.stuckKey = contact.key;
            body.svx = ctvx;
            body.svy = ctvy;
            body.svz = ctvz;
            scratch[0] = ctvx * remaining;
            scratch[1] = ctvy * remaining;
            scratch[2] = ctvz * remaining;
            return true;
        }

        // ---- the free response ----
        // Knob one: relative-normal reflection, e = 1 + max(0, bounceRate).
        boolean bounces = !resting
                && (params.maxBounces <= 0 || body.bounces < params.maxBounces)
                && (params.bounceChance >= 1 || random.nextDouble() < params.bounceChance);
        if (bounces) body.bounces++;
        // With e = 1 only the approaching normal part is removed, so the particle slides. With
        // bounceRate 1, e = 2 mirrors it: a relative normal speed of -0.5 becomes +0.5.
        double restitution = bounces ? 1 + Math.max(0, params.bounceRate) : 1;
        // The stored velocity is corrected only while it still approaches the surface relative to
        // the surface's own motion.
        double dot = (body.svx - ctvx) * nx + (body.svy - ctvy) * ny + (body.svz - ctvz) * nz;
        if (dot < 0) {
            body.svx -= restitution * dot * nx;
            body.svy -= restitution * dot * ny;
            body.svz -= restitution * dot * nz;
        }
        // This is the surface's displacement over the remaining time; the reflection acts on the
        // displacement relative to it.
        double sx = ctvx * remaining;
        double sy = ctvy * remaining;
        double sz = ctvz * remaining;
        double rdot = (mx - sx) * nx + (my - sy) * ny + (mz - sz) * nz;
        if (rdot < 0) {
            mx -= restitution * rdot * nx;
            my -= restitution * rdot * ny;
            mz -= restitution * rdot * nz;
        }

        // Knob two: random tangential velocity kick scaled by bounceSpread.
        if (bounces && params.bounceSpread > 0) {
            // The Gaussian kick loses its normal component, so it only adds tangential velocity to
            // the stored velocity.
            double kx = random.nextGaussian() * params.bounceSpread;
            double ky = random.nextGaussian() * params.bounceSpread;
            double kz = random.nextGaussian() * params.bounceSpread;
            double along = kx * nx + ky * ny + kz * nz;
            body.svx += kx - along * nx;
            body.svy += ky - along * ny;
            body.svz += kz - along * nz;
        }

        if (newImpact) {
            // Dampen the velocity relative to the surface after a real impact.
            if (params.dampen > 0) {
                // The factor is clamped at 0, so dampen above 1 leaves only the surface velocity;
                // dampen 0.25 keeps 75% of the relative motion.
                double factor = Math.max(0, 1 - params.dampen);
                body.svx = ctvx + (body.svx - ctvx) * factor;
                body.svy = ctvy + (body.svy - ctvy) * factor;
                body.svz = ctvz + (body.svz - ctvz) * factor;
                mx = sx + (mx - sx) * factor;
                my = sy + (my - sy) * factor;
                mz = sz + (mz - sz) * factor;
            }
            // The lifetime loss adds up for each impact in this step; it is reset at the start of
            // every step.
            body.lifetimeLost += params.lifetimeLoss;
            // Squared lengths are compared, which avoids a square root; this checks the stored
            // world velocity, not the velocity relative to the surface.
            if (params.minKillSpeed > 0
                    && body.svx * body.svx + body.svy * body.svy + body.svz * body.svz
                            < params.minKillSpeed * params.minKillSpeed) {
                body.killed = true;
                if (events != null) events.killed(contact);
                scratch[0] = scratch[1] = scratch[2] = 0;
                return true;
            }
        }

        scratch[0] = mx;
        scratch[1] = my;
        scratch[2] = mz;
        return false;
    }

    /** Clamps a half extent between twice the coordinate's tolerance and {@link #MAX_HALF_EXTENT}. */
    public static double halfExtent(double half, double n) {
        // A NaN or too-small half extent becomes the minimum; a half extent of 10 is capped at 8.
        double min = 2 * BoxCast.tolerance(n);
        return half > min ? Math.min(half, MAX_HALF_EXTENT) : min;
    }

    private static final int[] AXIS_BITS = {1, 2, 4, 8, 16, 32};
    private static final double MAX_HALF_EXTENT = 8.0;

    private static int axisBit(double nx, double ny, double nz) {
        // These are exact comparisons; a normal that is almost axis-aligned returns 0.
        if (nx == 1 && ny == 0 && nz == 0) return AXIS_BITS[0];
        if (nx == -1 && ny == 0 && nz == 0) return AXIS_BITS[1];
        if (ny == 1 && nx == 0 && nz == 0) return AXIS_BITS[2];
        if (ny == -1 && nx == 0 && nz == 0) return AXIS_BITS[3];
        if (nz == 1 && nx == 0 && ny == 0) return AXIS_BITS[4];
        if (nz == -1 && nx == 0 && ny == 0) return AXIS_BITS[5];
        return 0;
    }

    private ContactSolver() {}

    /** Collider response parameters. */
    public static final class Params {
        /** Chance that a non-resting contact bounces. */
        public double bounceChance = 1;
        public double bounceRate = 1;
        public double bounceSpread;
        public double dampen;
        public double lifetimeLoss;
        public double minKillSpeed, maxKillSpeed, minImpactSpeed, gravityStep;
        public int maxContacts = 4;
        public int maxBounces, killAfterImpacts;
        public double maxDepenetration = 0.5;
        public boolean stick, removeOnContact, killOnTriggerEnter;
        public boolean depenetrate = true;
    }
}
