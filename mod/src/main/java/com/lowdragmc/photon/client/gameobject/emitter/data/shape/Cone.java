package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import lombok.Getter;
import lombok.Setter;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

/** Spawns on a disc of the given radius; particles leave upward within {@code angle} degrees of the axis. */
@Getter
@Setter
public class Cone implements IShape {
    @Persisted
    private float angle = 25;
    @Persisted
    private float radius = 0.5f;

    @Override
    public void nextPosVel(RandomSource random, Vector3f position, Vector3f direction) {
        float a = random.nextFloat() * (float) (Math.PI * 2);
        float r = radius * (float) Math.sqrt(random.nextFloat());
        position.set(r * (float) Math.cos(a), 0, r * (float) Math.sin(a));
        float tilt = (float) Math.toRadians(angle) * (radius == 0 ? random.nextFloat() : r / radius);
        direction.set((float) (Math.sin(tilt) * Math.cos(a)), (float) Math.cos(tilt), (float) (Math.sin(tilt) * Math.sin(a)));
    }

    @Override
    public String name() { return "cone"; }
}
