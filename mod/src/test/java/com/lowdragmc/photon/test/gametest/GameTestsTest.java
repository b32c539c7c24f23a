/*
 * Runs the registered game tests with "/test runall" on a client booted from the console, then
 * checks the chat for the photon test's pass line. The chat is captured by a second ServerPlayer
 * that is added to the server's player list only while the command and one tick run.
 */
package com.lowdragmc.photon.test.gametest;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** {@code /test runall} typed on the console runs the registered game tests; a second player reads the chat. */
class GameTestsTest {
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        mc = ConsoleLauncher.boot(message -> {});
    }

    List<String> runAll() {
        List<String> chat = new ArrayList<>();
        var players = mc.getSingleplayerServer().getPlayers();
        // The watcher's message handler appends each chat line it receives, as plain text, to the
        // returned list.
        var watcher = new ServerPlayer(mc.serverPlayer.serverLevel(), "Watcher", message -> chat.add(message.getString()));
        players.add(watcher);
        try {
            assertTrue(ConsoleLauncher.handle(mc, "/test runall"));
            assertTrue(ConsoleLauncher.handle(mc, "tick 1"));
        } finally {
            // The watcher is removed even when an assertion fails, so the player list is back to
            // its former state.
            players.remove(watcher);
        }
        return chat;
    }

    @Test
    void theModsGameTestPasses() {
        // Passes if any chat line starts with the pass message of the mod's game test.
        assertTrue(runAll().stream().anyMatch(line -> line.startsWith("photon:fx_stage_ignores_the_bake_before passed!")));
    }
}
