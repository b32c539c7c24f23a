// Stand-in for a player's abilities: whether it flies.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
