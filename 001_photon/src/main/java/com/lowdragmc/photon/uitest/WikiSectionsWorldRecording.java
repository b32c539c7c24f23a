/*
 * Films the /photon fx commands on effects bound to blocks in the world. Setup turns off chat
 * suggestions, writes the circle and laser demos as compressed NBT files, and prepares the world:
 * a fixed clear noon, with the player as a spectator on a claimed site. The take types each
 * command into the chat and waits on runtimeOf and isIn, which search BlockEffectExecutor.CACHE.
 * GAME_MODE, SUGGESTIONS and written carry state from setup to the teardowns, which restore
 * settings, destroy the bound effects and delete the files.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.UIRecording;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.gui.editor.FXProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.GameType;

import org.lwjgl.glfw.GLFW;

/**
 * Wiki recording of the {@code /photon fx} section commands on effects bound to blocks in the world.
 * Both effects are written into {@code assets/photon/fx/wiki} first and deleted again in teardown,
 * together with the directory if it is left empty. All commands are typed through the chat screen.
 */
@LDLRegisterClient(name = "wiki_photon_sections_world", group = "photon_wiki",
        registry = "ldlib2:ui_recording", environment = RegistrationEnvironment.DEV_ONLY)
public class WikiSectionsWorldRecording implements UIRecording {

    /** Subdirectory of {@code photon/fx} the effects are written into. */
    private static final String DIR = "wiki";

    /**
     * These hold the player's settings from before the take. compareAndSet(null, ...) keeps the
     * first saved value if setup runs again. The teardowns use getAndSet(null), so each value is
     * restored only once.
     */
    private static final AtomicReference<GameType> GAME_MODE = new AtomicReference<>();
    private static final AtomicReference<Boolean> SUGGESTIONS = new AtomicReference<>();

    /** The effect files this take wrote, deleted again in teardown. */
    private static final List<File> written = new ArrayList<>();

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("wiki", "photon")
                .guiScale(4)
                .scenarioTimeoutMs(600_000L);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The original suggestion setting is saved before it is turned off, so the teardown can
        // put it back.
        s.step("no command suggestions: they would list this machine's effects", ctx -> {
                    var suggestions = ctx.mc().options.autoSuggestions();
                    SUGGESTIONS.compareAndSet(null, suggestions.get());
                    suggestions.set(false);
                })
                .step("write the effects", ctx -> {
                    // The files end up at photon/fx/wiki/circle.fx and photon/fx/wiki/laser.fx.
                    // That is why the commands name photon:wiki/circle and photon:wiki/laser.
                    write("circle", WikiDemos.magicCircle().fx());
                    write("laser", WikiDemos.laser().fx());
                })
                // a clear noon with the daylight cycle stopped, the player as a spectator on the claimed site
                .server("a clear noon on open ground", sc -> {
                    // Time 6000 is noon in Minecraft. The weather call sets a clear spell of 12000
                    // ticks with no rain or thunder. The player is placed at the centre of the
                    // block above the site, with yaw 0 (facing +Z) and pitch 24 (looking down).
                    var site = LightSite.claim(sc.player());
                    var level = sc.level();
                    TestClock.set(level, 6000);
                    level.getServer().setWeatherParameters(12000, 0, false, false);
                    TestClock.setAdvancing(level, false);
                    GAME_MODE.compareAndSet(null, sc.player().gameMode.getGameModeForPlayer());
                    sc.player().setGameMode(GameType.SPECTATOR);
                    sc.player().teleportTo(level, site.getX() + 0.5, site.getY() + 1, site.getZ() + 0.5, Set.of(), 0f, 24f, true);
                })
                .ticks(10)
                .waitUntil("the world is drawn", ctx -> ctx.mc().levelRenderer.hasRenderedAllSections())
                .frames(10)
                .take("sections-commands", o -> o.size(1920, 1080).fps(30).poster(7000), t -> {
                    WikiEditor.say(t,
                            "Play an effect that has sections. Here it is bound to the block four ahead.",
                            "播放一个带区段的特效，这里绑定在前方第四格的方块上。");
                    // The offset ~ ~ ~4 is world-relative, four blocks along +Z. Because the
                    // player faces +Z, this is the block four ahead of them.
                    command(t, "photon fx photon:wiki/circle block ~ ~ ~4");
                    t.waitUntil("the circle plays", ctx -> runtimeOf("circle") != null)
                            .hold(1200);
                    WikiEditor.say(t,
                            "It appears, then its Idle section loops for as long as the effect stays.",
                            "它先播放出现动画，然后 Idle 区段一直循环，直到特效被停止。");
                    t.hold(3500);
                    WikiEditor.say(t,
                            "remove with force false stops it gently: its release section, Vanish, plays first.",
                            "remove 带 false 是温和停止：先播放它的 release 区段 Vanish。");
                    // The trailing false is the force flag that narration calls a gentle stop. The
                    // wait ends once runtimeOf no longer finds a runtime for the circle.
                    command(t, "photon fx remove block ~ ~ ~4 false");
                    t.waitUntil("the circle let go of the block", ctx -> runtimeOf("circle") == null)
                            .hold(3200);
                    WikiEditor.say(t,
                            "fx section moves a playing effect between its sections.",
                            "fx section 命令可以在播放中的特效的区段之间切换。");
                    // The laser is bound at offset -3, -1, 6, and the advance command later
                    // targets that same position. Each wait on its sections gets 20 seconds.
                    command(t, "photon fx photon:wiki/laser block ~-3 ~-1 ~6");
                    t.timeoutMs(20_000)
                            .waitUntil("the laser fires", ctx -> isIn("laser", "Fire"))
                            .hold(1800);
                    WikiEditor.say(t,
                            "advance: Fire stops repeating and, after this pass, goes on to Stop.",
                            "advance：Fire 不再重复，这一遍播完后进入 Stop。");
                    command(t, "photon fx section block ~-3 ~-1 ~6 advance");
                    t.timeoutMs(20_000)
                            .waitUntil("the laser goes on to Stop", ctx -> isIn("laser", "Stop"))
                            .hold(2400);
                    WikiEditor.say(t,
                            "",
                            "");
                    t.hold(400);
                });
        // Suggestions are restored only if setup saved a value, and that value is cleared at the
        // same time.
        s.teardown("command suggestions back", ctx -> {
                    var was = SUGGESTIONS.getAndSet(null);
                    if (was != null) {
                        ctx.mc().options.autoSuggestions().set(was);
                    }
                })
                // Destroy the bound effects, delete the written files and the directory if it is empty,
                // and clear the cached effects.
                .teardown("stop the effects and delete them", ctx -> {
                    // The loop works on copies of the cache and of each executor list, so it does
                    // not rely on the cache staying unchanged while runtimes are destroyed.
                    for (var executors : List.copyOf(BlockEffectExecutor.CACHE.values())) {
                        for (var executor : List.copyOf(executors)) {
                            if (executor.getRuntime() != null) {
                                executor.getRuntime().destroy(true);
                            }
                        }
                    }
                    for (File file : written) {
                        // A file that cannot be deleted now is marked for deletion when the JVM
                        // exits.
                        if (!file.delete()) file.deleteOnExit();
                    }
                    File dir = new File(LDLib2.getAssetsDir(), "photon/fx/" + DIR);
                    // dir.list() returns null when the directory is missing, so the directory is
                    // deleted only when it exists and is empty.
                    String[] left = dir.list();
                    if (left != null && left.length == 0 && !dir.delete()) dir.deleteOnExit();
                    written.clear();
                    // Clearing the effect cache here and after each write keeps effects from
                    // deleted or replaced files out of later lookups.
                    FXHelper.clearCache();
                })
                .teardownServer("put the world back", sc -> {
                    var was = GAME_MODE.getAndSet(null);
                    if (was != null) {
                        sc.player().setGameMode(was);
                    }
                    LightSite.release(sc.player());
                });
    }

    /** The runtime of the first block-bound effect whose location path ends with the given name, if any. */
    @Nullable
    private static FXRuntime runtimeOf(String name) {
        // The path is matched on "/" + name, so "circle" matches "wiki/circle". The first match in
        // the cache's iteration order wins, and its runtime may be null even though the executor
        // is still cached.
        for (var executors : BlockEffectExecutor.CACHE.values()) {
            for (var executor : executors) {
                if (executor.getFx().getFxLocation().getPath().endsWith("/" + name)) {
                    return executor.getRuntime();
                }
            }
        }
        return null;
    }

    /**
     * A missing runtime counts as not being in the section. Otherwise the given name is compared
     * with the runtime's current section.
     */
    private static boolean isIn(String effect, String section) {
        var runtime = runtimeOf(effect);
        return runtime != null && section.equals(runtime.sections().current());
    }

    /** Opens the chat screen, types the command into it, and sends it. */
    private static void command(ScenarioBuilder t, String command) {
        // The typed text starts with "/" so that the chat sends it as a command. Waiting for the
        // chat to close after Enter keeps the next step from starting while the screen is still
        // open.
        t.key(GLFW.GLFW_KEY_T)
                .step("open the chat", ctx -> ctx.mc().setScreen(new ChatScreen("")))
                .waitUntil("the chat is open", ctx -> ctx.mc().screen instanceof ChatScreen)
                .type("/" + command)
                .hold(350)
                .key(GLFW.GLFW_KEY_ENTER)
                .waitUntil("the chat is closed", ctx -> !(ctx.mc().screen instanceof ChatScreen));
    }

    /** Writes an effect into {@code photon/fx/wiki} under the assets directory. Refuses to overwrite
     *  an existing file that this take did not write itself. */
    private static void write(String name, FX fx) {
        // An existing file is overwritten only if this take wrote it itself, so a same-named
        // effect from elsewhere stops the scenario instead.
        File file = new File(LDLib2.getAssetsDir(), "photon/fx/" + DIR + "/" + name + ".fx");
        if (file.exists() && !written.contains(file)) {
            throw new IllegalStateException(file + " already exists; not overwriting it");
        }
        try {
            CompoundTag tag = fx.serializeNBT(Platform.getFrozenRegistry());
            // The saved tag carries FXProject.VERSION under "version", next to the effect's
            // serialized NBT.
            tag.putInt("version", FXProject.VERSION);
            Files.createDirectories(file.getParentFile().toPath());
            NbtIo.writeCompressed(tag, file.toPath());
            // The file is recorded only after it has been written, so teardown deletes only files
            // this take created.
            written.add(file);
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + file, e);
        }
        FXHelper.clearCache();
    }

}
