// Stand-in for the game's mobs (the stand-in world spawns none).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<?> type, Level level) { super(type, level); }
}
