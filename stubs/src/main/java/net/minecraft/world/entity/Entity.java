// Stand-in for the game's entity: an id, a position and the previous tick's, a facing (yaw and pitch) and a box from its type's size.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id;
    private final UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private boolean removed;
    private float xRot, yRot;
    /** The pitch of the previous tick (frames interpolate from it). */
    public float xRotO;
    /** The yaw of the previous tick. */
    public float yRotO;
    /** The position of the previous tick: the entity's motion over a tick runs from it to the present one. */
    public double xo, yo, zo;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.id = IDS.incrementAndGet();
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public int getId() { return id; }

    /** The client mirror of a server entity shares its id. */
    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The tick is over: the present position becomes the previous one. */
    public void setOldPos() {
        xo = x;
        yo = y;
        zo = z;
    }

    private boolean noGravity;

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /** Moves the entity and turns it at once. */
    public void snapTo(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        setOldPos();
        setYRot(yaw);
        setXRot(pitch);
        yRotO = yaw;
        xRotO = pitch;
    }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /** The horizontal direction the entity faces. */
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    /** Where the entity's eyes are: 0.85 of its height up. */
    public Vec3 getEyePosition() { return new Vec3(x, y + type.getHeight() * 0.85, z); }

    /** The unit vector the entity looks along, from its yaw and pitch. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public AABB getBoundingBox() {
        double w = type.getWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public boolean isSpectator() { return false; }

    public boolean isPickable() { return !removed; }

    public boolean isRemoved() { return removed; }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }
}
