// Stand-in for the game's list of entity types (the ones the mod and its scenarios name).
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ArmorStand;

public final class EntityTypes {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = EntityType.PLAYER;
    public static final EntityType<ArmorStand> ARMOR_STAND = EntityType.ARMOR_STAND;

    private EntityTypes() {}
}
