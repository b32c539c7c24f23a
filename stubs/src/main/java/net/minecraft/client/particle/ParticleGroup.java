// Stand-in for the game's group of live particles of one render type, as the particle engine holds them.
package net.minecraft.client.particle;

public class ParticleGroup<P> {
}
