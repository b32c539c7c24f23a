// Stand-in for the game's game rules: the rules the scenarios set (random tick speed, mob spawning, whether the
// day clock advances), each held per server with its default.
package net.minecraft.world.level.gamerules;

import net.minecraft.server.MinecraftServer;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed", 3);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawnMobs", true);
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }

    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
}
