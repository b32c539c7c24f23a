/*
 * Gives the level, the transform and the particle count of an object that emits particles.
 */
package com.lowdragmc.photon.client.gameobject.emitter;

import com.lowdragmc.lowdraglib2.math.Transform;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * An FX object that emits particles.
 */
public interface IParticleEmitter {
    @Nullable
    Level getLevel();

    Transform transform();

    int getParticleAmount();
}
