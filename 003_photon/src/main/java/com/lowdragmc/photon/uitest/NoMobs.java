package com.lowdragmc.photon.uitest;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Turns mob spawning off and clears the mobs around the player for a scenario, and restores the
 * spawn rule once it is released.
 */
final class NoMobs {
    @Nullable
    private static Boolean spawning;

    private NoMobs() {}

    static void claim(ServerPlayer player) {
        var level = player.level();
        if (spawning == null) {
            spawning = level.getGameRules().get(GameRules.SPAWN_MOBS);
        }
        level.getGameRules().set(GameRules.SPAWN_MOBS, false, level.getServer());
        level.getEntities((Entity) null, player.getBoundingBox().inflate(160), e -> e instanceof Mob)
                .forEach(Entity::discard);
    }

    static void release(ServerPlayer player) {
        if (spawning == null) return;
        var level = player.level();
        level.getGameRules().set(GameRules.SPAWN_MOBS, spawning, level.getServer());
        spawning = null;
    }
}
