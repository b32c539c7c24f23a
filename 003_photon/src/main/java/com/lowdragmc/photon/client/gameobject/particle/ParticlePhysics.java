package com.lowdragmc.photon.client.gameobject.particle;

import com.lowdragmc.photon.client.collision.ColliderTarget;
import com.lowdragmc.photon.client.collision.CollisionEvent;
import com.lowdragmc.photon.client.collision.CollisionQuery;
import com.lowdragmc.photon.client.collision.CollisionScene;
import com.lowdragmc.photon.client.collision.CollisionWorld;
import com.lowdragmc.photon.client.collision.Contact;
import com.lowdragmc.photon.client.collision.ContactSolver;
import com.lowdragmc.photon.client.collision.EntityTarget;
import com.lowdragmc.photon.client.gameobject.emitter.data.CollisionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.PhysicsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SubEmittersSetting;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;

import java.util.function.LongConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Physics stage of a {@link TileParticle}: collision response ({@link ContactSolver})
 * plus the resting-contact fast path.
 */
final class ParticlePhysics {

    private ParticlePhysics() {}

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /** Probe distance back into the surface when re-checking a stuck pose. */
    private static final double PROBE = 0.05;

    /**
     * Physics for one live simulated particle: a collision response ({@link ContactSolver}),
     * or, while it rests on a surface, holding it there. The particle's position is the
     * emitter-local one and {@link CollisionScene} geometry is world-space, so both sides
     * are brought through {@link TileParticle#getSpaceTransform()}.
     */
    static void step(TileParticle particle, ParticleEmitter emitter, CollisionScene scene, float dt) {
        Scratch scratch = SCRATCH.get();
        scratch.bind(particle, emitter, scene);
        try {
            solve(particle, scene, scratch, dt);
        } finally {
            scratch.bind(null, null, null);
            scratch.contact.payload = null;
            // Keep the shared narrow-phase query free of this call's pooled state.
            CollisionQuery.get().reset();
        }
    }

    private static void solve(TileParticle particle, CollisionScene scene,
                              Scratch scratch, float dt) {
        PhysicsSetting.Runtime ps = particle.runtime.physics;
        CollisionSetting.Runtime rs = ps.collision;
        CollisionSetting setting = rs.config();
        ContactSolver.Body body = scratch.body;
        // The pose being solved is the transformed one, so the extents scale with it.
        Vector3f c = particle.collisionCenter(scratch.center);

        double base = setting.getShape() == CollisionSetting.Shape.Point ? 0.0 : Math.max(0F, setting.getRadiusScale()) * 0.5;
        Matrix4f scaleMtx = particle.getSpaceTransform();
        Vector3f s = ((scaleMtx.properties() & Matrix4f.PROPERTY_IDENTITY) != 0) ? scratch.scale.set(1F) :
                scaleMtx.getScale(scratch.scale);

        body.cx = c.x; body.cy = c.y; body.cz = c.z;
        body.hx = Math.abs(particle.sizeX * s.x) * base;
        body.hy = Math.abs(particle.sizeY * s.y) * base;
        body.hz = Math.abs(particle.sizeZ * s.z) * base;

        Vector3f v = particle.getRealVelocity();
        body.vx = v.x; body.vy = v.y; body.vz = v.z;
        Vector3f sv = particle.getSpaceTransform().transformDirection(scratch.vector3.set(particle.velocityX, particle.velocityY, particle.velocityZ));
        body.svx = sv.x; body.svy = sv.y; body.svz = sv.z;

        // Already resting: hold the particle on its surface unless that surface is gone.
        if (particle.stuckKind >= 0 && holdStuck(particle, scene, scratch, dt)) return;

        body.previousAxes = particle.contactAxes;
        body.previousTarget = particle.contactTarget;
        body.bounces = particle.bounces;
        body.impacts = particle.impacts;
        body.insideTriggerCount = Math.min(particle.triggerCount, body.insideTriggers.length);
        if (body.insideTriggerCount > 0) {
            System.arraycopy(particle.triggers, 0, body.insideTriggers, 0, body.insideTriggerCount);
        }

        ContactSolver.Params params = scratch.params;
        params.bounceChance = ps.getBounceChance(particle);
        params.bounceRate = ps.getBounceRate(particle);
        params.bounceSpread = ps.getBounceSpreadRate(particle);
        params.dampen = rs.getDampen(particle);
        params.lifetimeLoss = rs.getLifetimeLoss(particle);

        params.minKillSpeed = setting.response.getMinKillSpeed();
        params.maxKillSpeed = setting.response.getMaxKillSpeed();
        params.minImpactSpeed = setting.events.getMinImpactSpeed();
        // Gravity's velocity change over this step.
        params.gravityStep = 0.04 * ps.getGravity(particle) * dt;

        params.maxContacts = Math.max(1, setting.advanced.getMaxContacts());
        params.maxBounces = setting.response.getMaxBounces();
        params.killAfterImpacts = setting.response.getKillAfterImpacts();
        params.stick = setting.response.isStick();
        params.removeOnContact = ps.isRemovedWhenCollided();
        params.killOnTriggerEnter = setting.isKillOnTriggerEnter();
        params.depenetrate = setting.advanced.isDepenetrate();
        params.maxDepenetration = setting.advanced.getMaxDepenetration();

        // The scratch receives the solver's event callbacks.
        ContactSolver.step(CollisionQuery.get(), scene, body, params, dt,
                        particle.randomSource, scratch, scratch.contact, scratch.vector);

        // moveX/Y/Z is this tick's net displacement. It is simulation-space, so it is
        // pulled back into the emitter's frame first.
        if (body.moveX != 0 || body.moveY != 0 || body.moveZ != 0) {
            Vector3f move = particle.getSpaceTransformInverse().transformDirection(scratch.vector3.set((float) body.moveX, (float) body.moveY, (float) body.moveZ));
            particle.setSimPos(particle.localX + move.x, particle.localY + move.y, particle.localZ + move.z, false);
        }
        // Map the solved simulation-space velocity back into the emitter's frame.
        particle.setInternalVelocity(particle.getSpaceTransformInverse().transformDirection(scratch.vector3.set((float) body.svx, (float) body.svy, (float) body.svz)));

        particle.contactAxes = body.axes;
        particle.contactTarget = body.target;
        particle.bounces = body.bounces;
        particle.impacts = body.impacts;
        if (body.touched) particle.collided = true;
        if (body.lifetimeLost > 0 && particle.lifetime > 0) particle.age += (float) (particle.lifetime * body.lifetimeLost);

        if (scene.hasTriggers || particle.triggerCount > 0) scratch.updateTriggers(body);

        if (body.killed) {
            particle.setRemoved(true);
            return;
        }

        if (body.stuck) {
            stick(particle, scene, body, scratch.vector);
            return;
        }

        particle.applyForces(dt, body.touched, body.contactNx, body.contactNy, body.contactNz, body.contactVx, body.contactVy, body.contactVz);
    }

    /** Captures the pose for the resting fast path, in the surface's own frame. */
    private static void stick(TileParticle particle, CollisionScene scene, ContactSolver.Body body,
                              double[] scratch) {
        // The stuck pose is the position after this tick's move.
        double x = body.cx + body.moveX;
        double y = body.cy + body.moveY;
        double z = body.cz + body.moveZ;

        switch (body.stuckKind) {
            case 2 -> {
                EntityTarget t = scene.entity((int) body.stuckKey);
                if (t == null) return;
                x -= (t.minX() + t.maxX()) / 2;
                y -= (t.minY() + t.maxY()) / 2;
                z -= (t.minZ() + t.maxZ()) / 2;
            }
            case 3 -> {
                ColliderTarget c = scene.collider(body.stuckKey);
                if (c == null) return;
                if (!c.toLocal(x, y, z, scratch)) return;
                x = scratch[0]; y = scratch[1]; z = scratch[2];
            }
            default -> {
                particle.stuckVersion = scene.blocks instanceof CollisionWorld w ? w.version() : 0;
            }
        }
        particle.stuckKind = body.stuckKind;
        particle.stuckKey = body.stuckKey;
        particle.stuckX = (float) x;
        particle.stuckY = (float) y;
        particle.stuckZ = (float) z;
        particle.stuckNx = (float) body.contactNx;
        particle.stuckNy = (float) body.contactNy;
        particle.stuckNz = (float) body.contactNz;
        particle.stuckHx = (float) body.hx; // bounding size at rest, for the refresh
        particle.stuckHy = (float) body.hy;
        particle.stuckHz = (float) body.hz;
    }

    /**
     * Repositions a resting particle; returns {@code false} and unsticks it when the
     * surface is gone, or when a changed block world no longer holds it.
     */
    private static boolean holdStuck(TileParticle particle, CollisionScene scene, Scratch scratch, float dt) {
        double x, y, z, mx = 0, my = 0, mz = 0;
        switch (particle.stuckKind) {
            case 2 -> {
                EntityTarget t = scene.entity((int) particle.stuckKey);
                if (t == null) return unstick(particle);
                x = (t.minX() + t.maxX()) / 2 + particle.stuckX;
                y = (t.minY() + t.maxY()) / 2 + particle.stuckY;
                z = (t.minZ() + t.maxZ()) / 2 + particle.stuckZ;
                mx = t.motionX(); my = t.motionY(); mz = t.motionZ();
            }
            case 3 -> {
                ColliderTarget c = scene.collider(particle.stuckKey);
                if (c == null) return unstick(particle);
                c.toWorld(particle.stuckX, particle.stuckY, particle.stuckZ, scratch.vector);
                x = scratch.vector[0]; y = scratch.vector[1]; z = scratch.vector[2];
                mx = c.mx; my = c.my; mz = c.mz;
            }
            default -> {
                // Kind 1 rests on a fluid, anything else on a block.
                int bit = particle.stuckKind == 1 ? 2 : 1;
                if (scene.blocks == null || (scene.blockMask & bit) == 0) return unstick(particle);
                x = particle.stuckX; y = particle.stuckY; z = particle.stuckZ;
                // Re-check the surface only when the block world has changed.
                if (scene.blocks instanceof CollisionWorld w && w.version() != particle.stuckVersion) {
                    // Probe back into the face so a single cast re-finds it.
                    double nx = -particle.stuckNx * PROBE, ny = -particle.stuckNy * PROBE, nz = -particle.stuckNz * PROBE;
                    double hx = particle.stuckHx, hy = particle.stuckHy, hz = particle.stuckHz;
                    CollisionQuery query = CollisionQuery.get();
                    query.prepare(scene, x, y, z, hx, hy, hz, nx, ny, nz);
                    if (query.cast(scene, x, y, z, hx, hy, hz, nx, ny, nz, dt, null, scratch.contact) != 1) return unstick(particle);
                    particle.stuckVersion = w.version();
                }
            }
        }

        Matrix4f inv = particle.getSpaceTransformInverse();
        Vector3f noise = particle.collisionNoise(scratch.scale);
        Vector3f local = inv.transformPosition(scratch.vector3.set((float) x, (float) y, (float) z)).sub(noise);
        particle.setSimPos(local.x, local.y, local.z, false);
        // The surface's motion carries the particle along.
        particle.setInternalVelocity(inv.transformDirection(scratch.vector3.set((float) mx, (float) my, (float) mz)));
        return true;
    }

    private static boolean unstick(TileParticle particle) {
        particle.stuckKind = -1;
        return false;
    }

    /**
     * Per-thread state for a stepped particle, reused across ticks. Also serves as the
     * solver's {@link ContactSolver.Events} and collects trigger overlaps.
     */
    private static final class Scratch implements ContactSolver.Events, LongConsumer {

        final ContactSolver.Body body = new ContactSolver.Body();
        final ContactSolver.Params params = new ContactSolver.Params();
        final Contact contact = new Contact();
        final double[] vector = new double[3];
        final Vector3f center = new Vector3f();
        final Vector3f scale = new Vector3f();
        final Vector3f vector3 = new Vector3f();
        final long[] inside = new long[8];
        int insideCount;

        TileParticle particle;
        ParticleEmitter emitter;
        CollisionScene scene;

        /** Rebinds the scratch to a particle, so pooled instances hold no stale references. */
        void bind(TileParticle particle, ParticleEmitter emitter, CollisionScene scene) {
            this.particle = particle;
            this.emitter = emitter;
            this.scene = scene;
        }

        private boolean wanted() {
            return particle.runtime.subEmitters.isEnable() || emitter.wantsCollisionEvents();
        }

        /** The emitter's de-duplication gates the sub-emitters as well as the listeners; returns whether it passed. */
        private boolean dispatch(CollisionEvent event, SubEmittersSetting.Event subEvent) {
            if (!emitter.reportCollision(particle, event)) return false;
            if (particle.runtime.subEmitters.isEnable()) {
                particle.runtime.subEmitters.triggerEvent(particle, subEvent, event);
            }
            return true;
        }

        // --- Events: built and dispatched only when wanted(). -------------------------------------

        @Override
        public void impact(Contact contact, double normalSpeed) {
            boolean first = !particle.isFirstCollision;
            particle.isFirstCollision = true;
            if (!wanted()) return;
            CollisionEvent event = CollisionEvent.of(CollisionEvent.Type.IMPACT, contact, normalSpeed);
            if (dispatch(event, SubEmittersSetting.Event.Collision) && first && particle.runtime.subEmitters.isEnable()) {
                particle.runtime.subEmitters.triggerEvent(particle, SubEmittersSetting.Event.FirstCollision, event);
            }
        }

        @Override
        public void killed(Contact contact) {
            if (!wanted()) return;
            dispatch(CollisionEvent.of(CollisionEvent.Type.DEATH, contact, 0), SubEmittersSetting.Event.Death);
        }

        @Override
        public void triggerEnter(Contact contact) {
            if (!wanted()) return;
            dispatch(CollisionEvent.of(CollisionEvent.Type.TRIGGER_ENTER, contact, 0), SubEmittersSetting.Event.TriggerEnter);
        }

        // --- Triggers. ----------------------------------------------------------------------------

        @Override
        public void accept(long key) {
            if (insideCount < inside.length) inside[insideCount++] = key;
        }

        /**
         * Diffs this tick's trigger overlaps against the previous tick's and reports the
         * resulting enter and exit events.
         */
        void updateTriggers(ContactSolver.Body body) {
            insideCount = 0;
            double x = body.cx + body.moveX;
            double y = body.cy + body.moveY;
            double z = body.cz + body.moveZ;
            if (scene.hasTriggers) CollisionQuery.get().overlapTriggers(scene, x, y, z, body.hx, body.hy, body.hz, this);

            if (!body.killed) {
                // Volumes the particle was inside last tick and has left.
                for (int i = 0; i < particle.triggerCount; i++) {
                    if (!contains(particle.triggers[i])) report(CollisionEvent.Type.TRIGGER_EXIT, particle.triggers[i], x, y, z);
                }
                // Volumes crossed during this tick that the particle is no longer inside.
                for (int i = 0; i < body.crossedCount(); i++) {
                    long key = body.crossed(i);
                    if (!contains(key) && !wasInside(key)) report(CollisionEvent.Type.TRIGGER_EXIT, key, x, y, z);
                }
                for (int i = 0; i < insideCount && !body.killed; i++) {
                    long key = inside[i];
                    if (wasInside(key) || body.excluded(key)) continue;
                    report(CollisionEvent.Type.TRIGGER_ENTER, key, x, y, z);
                    // The enter event fires first, then the death.
                    if (params.killOnTriggerEnter) {
                        body.killed = true;
                        report(CollisionEvent.Type.DEATH, key, x, y, z);
                    }
                }
            }

            if (insideCount == 0) {
                particle.triggerCount = 0;
            } else {
                if (particle.triggers == null || particle.triggers.length < insideCount) particle.triggers = new long[inside.length];
                System.arraycopy(inside, 0, particle.triggers, 0, insideCount);
                particle.triggerCount = insideCount;
            }
        }

        private boolean contains(long key) {
            for (int i = 0; i < insideCount; i++) if (inside[i] == key) return true;
            return false;
        }

        private boolean wasInside(long key) {
            for (int j = 0; j < particle.triggerCount; j++) if (particle.triggers[j] == key) return true;
            return false;
        }

        private void report(CollisionEvent.Type type, long key, double x, double y, double z) {
            if (!wanted()) return;
            // The key packs the target kind in its low two bits and the index above them.
            CollisionEvent event = new CollisionEvent(type, new Vector3f((float) x, (float) y, (float) z),
                            new Vector3f(), (byte) (int) (key & 3L), scene.targetOf(key), key >> 2, 0F);
            SubEmittersSetting.Event subEvent = switch (type) {
                case TRIGGER_ENTER -> SubEmittersSetting.Event.TriggerEnter;
                case TRIGGER_EXIT -> SubEmittersSetting.Event.TriggerExit;
                default -> SubEmittersSetting.Event.Death;
            };
            dispatch(event, subEvent);
        }
    }
}
