// Stand-in for the game's mobs (the living entities that spawn on their own); the stand-in world spawns none.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<?> type, Level level) { super(type, level); }
}
