package com.lowdragmc.photon.client.fx;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Where and with what randomness an effect plays.
 */
public interface IEffectExecutor {
    Level getLevel();

    RandomSource getRandomSource();

    /** The entity the effect belongs to (its particles may be told to ignore it), or null. */
    @org.jetbrains.annotations.Nullable
    default net.minecraft.world.entity.Entity owner() {
        return null;
    }
}
