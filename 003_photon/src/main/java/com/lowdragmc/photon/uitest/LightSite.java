package com.lowdragmc.photon.uitest;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/**
 * Where lights stand during the light scenarios, and the world settings that hold them still.
 * One site for every scenario, sixty-four blocks out from where the player first stood.
 */
final class LightSite {
    /// Blocks along x from where the player first stood.
    private static final int OFFSET = 64;

    private static Vec3 home;
    private static float yaw;
    private static float pitch;
    private static boolean flying;
    private static Long dayTime;
    private static boolean daylight;
    private static int clearTime;
    private static int rainTime;
    private static boolean raining;
    private static boolean thundering;
    private static int randomTickSpeed;

    private LightSite() {}

    /// Stops random ticks and clears mobs, and returns the block a light stands on. The first
    /// call records the player's position, the clock, the weather and the game rules, so that
    /// release can put them back.
    static BlockPos claim(ServerPlayer player) {
        if (home == null) {
            home = player.position();
            yaw = player.getYRot();
            pitch = player.getXRot();
            flying = player.getAbilities().flying;
            var level = player.level();
            var server = level.getServer();
            dayTime = (Long) level.dimensionTypeRegistration().value().defaultClock()
                    .map(clock -> server.clockManager().getTotalTicks(clock))
                    .orElse(null);
            daylight = TestClock.advancing(level);
            var weather = server.getWeatherData();
            clearTime = weather.getClearWeatherTime();
            rainTime = weather.getRainTime();
            raining = weather.isRaining();
            thundering = weather.isThundering();
            randomTickSpeed = level.getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        }
        player.level().getGameRules().set(GameRules.RANDOM_TICK_SPEED, 0, player.level().getServer());
        NoMobs.claim(player);
        return BlockPos.containing(home).below().offset(OFFSET, 0, 0);
    }

    /// Puts the clock, the weather, the random tick speed, mob spawning and the player back as
    /// claim found them.
    static void release(ServerPlayer player) {
        if (home == null) return;
        var level = player.level();
        var server = level.getServer();
        if (dayTime != null) TestClock.set(level, dayTime);
        server.setWeatherParameters(clearTime, rainTime, raining, thundering);
        TestClock.setAdvancing(level, daylight);
        level.getGameRules().set(GameRules.RANDOM_TICK_SPEED, randomTickSpeed, server);
        NoMobs.release(player);
        player.getAbilities().flying = flying;
        player.onUpdateAbilities();
        player.teleportTo(level, home.x, home.y, home.z, Set.of(), yaw, pitch, true);
        home = null;
    }
}
