/*
 * Types /photon fx commands as the server player through the server's command dispatcher,
 * gathering their feedback into chat, then ticks the client and checks the effects it is playing.
 * boot writes EffectPlaybackTest.sectioned() into a resource pack once as photon:cmd, and each
 * test clears FXHelper's cache first. The checks follow a block or entity effect's named sections
 * (intro, loop, outro) through jumps, advances and a release, and cover the feedback and return
 * codes of bad input.
 */
package com.lowdragmc.photon.command;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.EffectPlaybackTest;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The /photon fx commands typed as the player, through the dispatcher and the packets to the client. */
class CommandsTest {
    static Minecraft mc;
    /**
     * An instance field, so each test starts with an empty list.
     */
    final List<String> chat = new ArrayList<>();

    @BeforeAll
    static void boot() throws IOException {
        mc = ConsoleLauncher.boot(message -> {});
        var root = EffectPlaybackTest.sectioned().serializeNBT(Platform.getFrozenRegistry());
        root.putInt("version", 1);
        File file = new File(mc.gameDirectory, "resourcepacks/commands/assets/photon/fx/cmd.fx");
        file.getParentFile().mkdirs();
        NbtIo.writeCompressed(root, file.toPath());
        mc.reloadResourcePacks().join();
    }

    @BeforeEach
    void fresh() {
        FXHelper.clearCache();
    }

    int run(String command) {
        var server = mc.getSingleplayerServer();
        var player = mc.serverPlayer;
        // Feedback messages are added to chat as plain strings; the source has permission level 4
        // and takes the server player's position and level.
        var source = new CommandSourceStack(m -> chat.add(m.getString()), player.position(), player.serverLevel(), 4, player);
        // Returns the command's result: 1 for the successful runs here and 0 for the failures
        // errorPaths checks.
        return server.getCommands().performPrefixedCommand(source, command);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) mc.runTick();
    }

    static FXRuntime only(BlockPos pos) {
        // The block cache maps a position to its playing effects; exactly one is expected.
        var list = BlockEffectExecutor.CACHE.get(pos);
        assertNotNull(list, "an effect plays at " + pos);
        assertEquals(1, list.size());
        return list.getFirst().getRuntime();
    }

    @Test
    void playJumpFilterAndRemoveAtABlock() {
        var pos = new BlockPos(1, 64, 3);
        // The relative ~1 ~ ~3 resolves to block 1 64 3, as the feedback line shows.
        assertEquals(1, run("/photon fx photon:cmd block ~1 ~ ~3"));
        assertEquals(List.of("Playing photon:cmd at 1 64 3"), chat);
        FXRuntime runtime = only(pos);
        ticks(25);
        assertEquals("loop", runtime.sections().current());

        // The section name is accepted quoted here and unquoted below.
        run("/photon fx section block 1 64 3 jump \"outro\"");
        ticks(1);
        assertEquals("outro", runtime.sections().current());

        run("/photon fx section block 1 64 3 jump loop");
        // Advancing with a different effect's id leaves the section alone; with photon:cmd's own
        // id it moves on to outro within 20 ticks.
        run("/photon fx section block 1 64 3 advance photon:other");
        ticks(21);
        assertEquals("loop", runtime.sections().current(), "another effect's id leaves it looping");
        run("/photon fx section block 1 64 3 advance photon:cmd");
        ticks(20);
        assertEquals("outro", runtime.sections().current());
        run("/photon fx section block 1 64 3 jump intro");
        ticks(1);

        chat.clear();
        // With false the effect is released rather than dropped: it plays its outro, finishes
        // within 40 ticks, and its position leaves the cache, returning null rather than an empty
        // list.
        run("/photon fx remove block 1 64 3 false");
        assertEquals(List.of("Removing effects at 1 64 3 after their release"), chat);
        assertTrue(runtime.isReleasing());
        ticks(1);
        assertEquals("outro", runtime.sections().current(), "the release section plays at once");
        ticks(40);
        assertTrue(runtime.isFinished());
        assertNull(BlockEffectExecutor.CACHE.get(pos));
    }

    @Test
    void playOnThePlayerAndMoveItsSections() {
        assertEquals(1, run("/photon fx photon:cmd entity @s"));
        // Entity effects are cached against the client's player object.
        var effects = com.lowdragmc.photon.client.fx.EntityEffectExecutor.CACHE.get(mc.player);
        assertNotNull(effects, "the client's player carries it");
        FXRuntime runtime = effects.getFirst().getRuntime();
        ticks(2);
        run("/photon fx section entity @s jump \"outro\"");
        ticks(1);
        assertEquals("outro", runtime.sections().current());
        // Destroys the effect so it does not carry over to later tests.
        runtime.destroy(true);
        ticks(1);
    }

    @Test
    void errorPaths() {
        run("/photon fx photon:none block 0 64 9");
        ticks(1);
        assertNull(BlockEffectExecutor.CACHE.get(new BlockPos(0, 64, 9)), "an unknown effect plays nothing");

        chat.clear();
        // The section name is missing, so the command fails to parse: it returns 0 with two
        // feedback lines, the error and the input up to the failure.
        assertEquals(0, run("/photon fx section block 0 64 9 jump"));
        assertEquals(List.of("Unknown command", "... 64 9 jump<--[HERE]"), chat, "the section name is missing");

        chat.clear();
        // Removing where nothing plays still succeeds, returning 1.
        assertEquals(1, run("/photon fx remove block 0 64 9 true"), "no effect there: nothing to do");
        // z = 90000 is not loaded; the reason is the second feedback line.
        assertEquals(0, run("/photon fx remove block 0 64 90000 true"));
        assertEquals("That position is not loaded", chat.get(1));
        // A missing z coordinate is a parse error, whose last feedback line marks the point of
        // failure.
        assertEquals(0, run("/photon fx photon:cmd block 0 64"));
        assertTrue(chat.getLast().endsWith("<--[HERE]"));
    }
}
