// Stand-in for a player's abilities: whether they fly.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
