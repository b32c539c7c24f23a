// Stand-in for the game's rules: the few the tests set, per server (random ticks, time advancing, mob spawning).
// The stand-in world has no random ticks and no mobs; the time advances only while ADVANCE_TIME holds.
package net.minecraft.world.level.gamerules;

import net.minecraft.server.MinecraftServer;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    /** A rule and its default. */
    public record GameRule<T>(String id, T defaultValue) {}

    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", 3);
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }

    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
}
