// Stand-in for the game's group of live particles of one render type, as the particle engine holds them.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParticleGroup<P extends Particle> {
    private final List<P> particles = new ArrayList<>();

    public Collection<P> getAll() { return particles; }
}
