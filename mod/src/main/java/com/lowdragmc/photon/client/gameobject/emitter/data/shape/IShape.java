package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

/**
 * Where an emitter spawns its particles, in the emitter's local space, and which way they leave.
 */
public interface IShape extends IPersistedSerializable {
    /** Writes a spawn position and a unit direction. */
    void nextPosVel(RandomSource random, Vector3f position, Vector3f direction);

    String name();

    /** The saved form: the shape's fields and its {@code type}. */
    static CompoundTag write(IShape shape) {
        var tag = shape.serializeNBT(Platform.getFrozenRegistry());
        tag.putString("type", shape.name());
        return tag;
    }

    static IShape read(Tag tag) {
        if (!(tag instanceof CompoundTag c)) throw new IllegalArgumentException("a shape is a compound");
        IShape shape = switch (c.getStringOr("type", "")) {
            case "box" -> new Box();
            case "sphere" -> new Sphere();
            case "circle" -> new Circle();
            case "cone" -> new Cone();
            default -> throw new IllegalArgumentException("unknown shape " + c.getStringOr("type", ""));
        };
        shape.deserializeNBT(Platform.getFrozenRegistry(), c);
        return shape;
    }

    /** A uniformly random unit vector. */
    static Vector3f randomDirection(RandomSource random, Vector3f out) {
        float z = random.nextFloat() * 2 - 1;
        float a = random.nextFloat() * (float) (Math.PI * 2);
        float r = (float) Math.sqrt(1 - z * z);
        return out.set(r * (float) Math.cos(a), r * (float) Math.sin(a), z);
    }
}
