package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import lombok.Getter;
import lombok.Setter;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

/** Spawns anywhere in a box around the emitter; particles leave upward. */
@Getter
@Setter
public class Box implements IShape {
    @Persisted
    private Vector3f size = new Vector3f(1, 1, 1);

    @Override
    public void nextPosVel(RandomSource random, Vector3f position, Vector3f direction) {
        position.set((random.nextFloat() - 0.5f) * size.x, (random.nextFloat() - 0.5f) * size.y, (random.nextFloat() - 0.5f) * size.z);
        direction.set(0, 1, 0);
    }

    @Override
    public String name() { return "box"; }
}
