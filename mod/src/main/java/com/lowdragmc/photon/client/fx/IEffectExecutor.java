package com.lowdragmc.photon.client.fx;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Where and with what randomness an effect plays.
 */
public interface IEffectExecutor {
    Level getLevel();

    RandomSource getRandomSource();
}
