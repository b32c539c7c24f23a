package com.lowdragmc.photon.uitest;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.Vec3;

/**
 * The place a scenario builds in, and the world state it changes there, kept so
 * it can be put back once the scenario ends.
 */
final class LightSite {

    /** How far along x from the player's starting place the scene is built. */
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

    /**
     * On the first claim remembers where the player stands, the clock, the weather
     * and the random tick speed; then stops random ticks and claims {@link NoMobs}.
     *
     * @return the block {@link #OFFSET} blocks along x from the remembered place, one below it
     */
    static BlockPos claim(ServerPlayer player) {
        if (home == null) {
            home = player.position();
            yaw = player.getYRot();
            pitch = player.getXRot();
            flying = player.getAbilities().flying;

            ServerLevel level = player.level();
            MinecraftServer server = level.getServer();
            // null when the dimension has no default clock
            dayTime = level.dimensionTypeRegistration().value().defaultClock()
                    .map(clock -> server.clockManager().getInstance(clock).totalTicks()).orElse(null);
            daylight = TestClock.advancing(level);
            WeatherData weather = server.getWeatherData();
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

    /** Puts the world back the way {@link #claim} found it. */
    static void release(ServerPlayer player) {
        if (home == null) return;

        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        if (dayTime != null) {
            TestClock.set(level, dayTime);
        }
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
