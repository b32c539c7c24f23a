// Stand-in for the game's particle engine: only the particle groups the mod's accessor reads (the stand-in game spawns no particles).
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

public class ParticleEngine {
    private final Map<?, ParticleGroup<?>> particles = new HashMap<>();
}
