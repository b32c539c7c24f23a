/*
 * Mixin accessor that exposes the particle engine's particles map, whose values are its particle
 * groups, so code outside the engine can read them.
 */
package com.lowdragmc.photon.core.mixins.accessor;

import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the particle engine's live particle groups.
 */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {
    @Accessor
    Map<?, ParticleGroup<?>> getParticles();
}
