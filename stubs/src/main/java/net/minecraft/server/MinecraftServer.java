// Stand-in for the integrated server: one flat level, the local player, commands (with /test) and the server
// tick (which runs the tasks handed to the server, then ticks the running game tests).
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.gametest.framework.TestCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.util.ArrayList;
import java.util.List;

public class MinecraftServer {
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(this);
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final net.minecraft.world.level.gamerules.GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules();
    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager();
    private final net.minecraft.world.level.saveddata.WeatherData weatherData = new net.minecraft.world.level.saveddata.WeatherData();

    public MinecraftServer() {
        TestCommand.register(commands.getDispatcher());
    }

    public Commands getCommands() { return commands; }

    public ServerLevel overworld() { return overworld; }

    public List<ServerPlayer> getPlayers() { return players; }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        overworld.addFreshEntity(player);
    }

    /** The source a player's typed command runs with. */
    public CommandSourceStack createCommandSourceStack(ServerPlayer player) {
        return new CommandSourceStack(player, player.position(), player.serverLevel(), Commands.LEVEL_OWNERS, player);
    }

    public net.minecraft.world.level.gamerules.GameRules getGameRules() { return gameRules; }

    /** The world clocks; the day clock advances each tick while the rule advance_time is on. */
    public net.minecraft.world.clock.ServerClockManager clockManager() { return clockManager; }

    public net.minecraft.world.level.saveddata.WeatherData getWeatherData() { return weatherData; }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        weatherData.set(clearTime, rainTime, raining, thundering);
    }

    /** Runs a task on the server, at the start of its next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tickTime();
        if (gameRules.get(net.minecraft.world.level.gamerules.GameRules.ADVANCE_TIME)) clockManager.tick();
        GameTestTicker.SINGLETON.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
