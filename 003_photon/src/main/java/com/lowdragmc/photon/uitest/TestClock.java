package com.lowdragmc.photon.uitest;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Reads and sets the dimension clock and whether it advances.
 */
final class TestClock {
    private TestClock() {}

    /** The level's default clock time. */
    static long time(Level level) {
        return level.getDefaultClockTime();
    }

    /** Sets the total ticks of the dimension's default clock, if it has one. */
    static void set(ServerLevel level, long ticks) {
        level.dimensionType().defaultClock()
                .ifPresent(clock -> level.getServer().clockManager().setTotalTicks(clock, ticks));
    }


    /** Whether the advance-time gamerule is on. */
    static boolean advancing(ServerLevel level) {
        return level.getGameRules().get(GameRules.ADVANCE_TIME);
    }

    static void setAdvancing(ServerLevel level, boolean advancing) {
        level.getGameRules().set(GameRules.ADVANCE_TIME, advancing, level.getServer());
    }
}
