// Stand-in for the game's particle: the type of what the particle engine's groups hold.
package net.minecraft.client.particle;

public abstract class Particle {
}
