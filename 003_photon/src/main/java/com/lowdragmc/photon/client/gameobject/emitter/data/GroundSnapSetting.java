package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.photon.client.collision.CollisionQuery;
import com.lowdragmc.photon.client.collision.CollisionWorld;
import com.lowdragmc.photon.client.collision.Contact;
import com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Optional post-spawn "find ground" step. It needs level access and casts a single ray
 * per particle against the level's {@link CollisionWorld} via {@link #snap}.
 *
 * The reference ray starts {@link #searchAbove} above the particle, then falls back to a
 * zero-above cast at the particle if that hovering probe hits a block right at its start.
 * A particle without ground is optionally discarded; block, and optional fluid, hits
 * snap the particle to the hit point (+ offset along the contact normal) and can
 * optionally turn the velocity by mapping the ray direction onto the contact normal.
 */
@Getter
@Setter
public class GroundSnapSetting extends ToggleGroup {

    public enum Direction {
        /** Straight down in world space, independent of where the emitter faces. */
        WorldDown,
        /** Down in the emitter's local space. */
        EmitterDown
    }

    @Configurable(name = "GroundSnapSetting.direction", tips = "photon.emitter.config.shape.groundSnap.direction")
    protected Direction direction = Direction.WorldDown;
    @Configurable(name = "GroundSnapSetting.maxDistance", tips = "photon.emitter.config.shape.groundSnap.maxDistance")
    @ConfigNumber(range = {0, 256}, wheel = 0.5)
    protected float maxDistance = 8;
    @Configurable(name = "GroundSnapSetting.searchAbove", tips = "photon.emitter.config.shape.groundSnap.searchAbove")
    @ConfigNumber(range = {0, 64}, wheel = 0.5)
    protected float searchAbove = 1;
    @Configurable(name = "GroundSnapSetting.offset", tips = "photon.emitter.config.shape.groundSnap.offset")
    @ConfigNumber(range = {-16, 16}, wheel = 0.05)
    protected float offset = 0;
    @Configurable(name = "GroundSnapSetting.includeFluids", tips = "photon.emitter.config.shape.groundSnap.includeFluids")
    protected boolean includeFluids = false;
    @Configurable(name = "GroundSnapSetting.alignToNormal", tips = "photon.emitter.config.shape.groundSnap.alignToNormal")
    protected boolean alignToNormal = false;
    @Configurable(name = "GroundSnapSetting.discardWithoutGround", tips = "photon.emitter.config.shape.groundSnap.discardWithoutGround")
    protected boolean discardWithoutGround = false;

    /**
     * Rebases the particle onto the ground hit by the reference ray. Does nothing when
     * there is no level; when the ray finds no block within {@link #maxDistance}, the
     * particle is kept, or discarded if {@link #discardWithoutGround}.
     */
    public void snap(TileParticle particle, IParticleEmitter emitter) {
        var level = emitter.getLevel();
        if (level == null) {
            return;
        }
        // World-space position of the particle (without noise).
        var origin = particle.getSimPosWithoutNoise().mulPosition(particle.getSpaceTransform());
        // WorldDown is level-absolute; EmitterDown rotates with the emitter.
        var down = direction == Direction.WorldDown ? new Vector3f(0, -1, 0) :
                emitter.transform().localToWorldMatrix().transformDirection(new Vector3f(0, -1, 0)).normalize();
        var world = CollisionWorld.of(level);
        var contact = new Contact();
        // If the hovering probe hits right at its start, probe again from the particle itself.
        final float hover = Math.max(0, searchAbove);
        int result = probe(world, origin, down, hover, contact);
        if (result == CollisionQuery.HIT && contact.t == 0 && hover > 0) {
            result = probe(world, origin, down, 0, contact);
        }
        if (result != CollisionQuery.HIT) {
            // A miss (the level could not be read on this thread) is no proof that there is no ground.
            if (discardWithoutGround && result == CollisionQuery.NONE) {
                particle.setRemoved(true);
            }
            return;
        }

        var snapped = new Vector3f((float) (contact.px + contact.nx * offset),
                (float) (contact.py + contact.ny * offset),
                (float) (contact.pz + contact.nz * offset));
        // Convert the world-space hit back into the particle's simulation space.
        particle.setSimPos(snapped.mulPosition(particle.getSpaceTransformInverse()), true);

        if (alignToNormal) {
            // Rotate the velocity by the rotation that takes the "up" direction onto the surface normal.
            var rotation = new Quaternionf().rotationTo(-down.x, -down.y, -down.z, (float) contact.nx, (float) contact.ny, (float) contact.nz);
            var velocity = particle.simDirToWorld(particle.getStoredVelocity());
            particle.setInternalVelocity(particle.worldDirToSim(rotation.transform(velocity)));
        }
    }

    private int probe(CollisionWorld world, Vector3f origin, Vector3f down,
                      float above, Contact contact) {
        float fromX = origin.x - down.x * above;
        float fromY = origin.y - down.y * above;
        float fromZ = origin.z - down.z * above;
        final float reach = above + Math.max(0, maxDistance);
        return CollisionQuery.get().raycast(world, fromX, fromY, fromZ,
                fromX + down.x * reach, fromY + down.y * reach, fromZ + down.z * reach,
                ClipContext.Block.COLLIDER,
                includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, contact);
    }
}
