package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import lombok.Getter;
import lombok.Setter;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

/** Spawns in a spherical shell (thickness 1 = the whole ball); particles leave outward. */
@Getter
@Setter
public class Sphere implements IShape {
    @Persisted
    private float radius = 0.5f;
    @Persisted
    private float radiusThickness = 1;

    @Override
    public void nextPosVel(RandomSource random, Vector3f position, Vector3f direction) {
        IShape.randomDirection(random, direction);
        float inner = radius * (1 - Math.min(1, Math.max(0, radiusThickness)));
        float r = inner + (radius - inner) * (float) Math.cbrt(random.nextFloat());
        position.set(direction).mul(r);
    }

    @Override
    public String name() { return "sphere"; }
}
