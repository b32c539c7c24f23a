// Stand-in for the game's /test command, as far as "/test runall" (permission level 2): starts every
// registered test in the source's level; they run with the server ticks. As each ends, every player in the
// level is told it passed or failed; when all have ended, a summary.
package net.minecraft.gametest.framework;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public final class TestCommand {
    private TestCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only runall is registered here. The game's /test also has other subcommands, such as
        // run, create and locate, and its runall also takes optional arguments.
        dispatcher.register(Commands.literal("test")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("runall").executes(context -> runAll(context.getSource()))));
    }

    private static int runAll(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<Identifier> ids = List.copyOf(BuiltInRegistries.TEST_INSTANCE.keySet());
        if (ids.isEmpty()) {
            source.sendFailure(Component.literal("No tests found"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Running all " + ids.size() + " tests..."), false);
        List<GameTestInfo> run = new ArrayList<>();
        // Every test is created and queued at once in the source's level. The game instead splits
        // tests into batches by environment and places each test's structure before it runs.
        for (Identifier id : ids)
            run.add(new GameTestInfo(id, BuiltInRegistries.TEST_INSTANCE.getOptional(id).orElseThrow(), level, info -> report(level, run, info)));
        run.forEach(GameTestTicker.SINGLETON::add);
        return ids.size();
    }

    private static void report(ServerLevel level, List<GameTestInfo> run, GameTestInfo info) {
        if (info.hasSucceeded()) {
            say(level, info.id() + " passed! (" + info.getRunTime() + "ms)");
        } else {
            Throwable error = info.getError();
            String message = error instanceof GameTestAssertException assertion ? assertion.getDescription().getString() : String.valueOf(error);
            say(level, info.isRequired() ? info.id() + " failed! " + message : "(optional) " + info.id() + " failed. " + message);
        }
        if (!run.stream().allMatch(GameTestInfo::isDone)) return;
        long failedRequired = run.stream().filter(t -> !t.hasSucceeded() && t.isRequired()).count();
        long failedOptional = run.stream().filter(t -> !t.hasSucceeded() && !t.isRequired()).count();
        say(level, "GameTest done! " + run.size() + " tests were run");
        say(level, failedRequired == 0 ? "All required tests passed :)" : failedRequired + " required tests failed :(");
        if (failedOptional > 0) say(level, failedOptional + " optional tests failed");
    }

    private static void say(ServerLevel level, String message) {
        for (ServerPlayer player : level.players()) player.sendSystemMessage(Component.literal(message));
    }
}
