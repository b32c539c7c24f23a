// Stand-in for the game client: level, player, integrated server, game thread, tick and frame loop, resource packs and their reload, textures.
package net.minecraft.client;

import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.loading.ConsoleLauncher;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    /** Chunk columns around the player that the client receives, in each direction. */
    public static final int VIEW_DISTANCE = 4;
    private static Minecraft instance;
    private final Thread gameThread = Thread.currentThread();
    private final MinecraftServer server = new MinecraftServer();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    public final ClientLevel level = new ClientLevel();
    public final LocalPlayer player;
    /** The game folder: system property {@code game.dir}, default {@code run}. */
    public final java.io.File gameDirectory = new java.io.File(System.getProperty("game.dir", "run")).getAbsoluteFile();
    /** The pack sources the mods added at start (the loader's pack-finder event). */
    public static final List<net.minecraft.server.packs.repository.RepositorySource> PACK_SOURCES = new ArrayList<>();
    private volatile MultiPackResourceManager resourceManager = loadPacks();
    private final TextureManager textureManager = new TextureManager();
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget("Main", 854, 480);
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer(mainRenderTarget);
    /** The mods' reload listeners, in the order they were added. */
    private final List<PreparableReloadListener> reloadListeners;
    @Nullable
    private Overlay overlay;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** The client's own commands (run before the server's). */
    public final net.minecraft.commands.Commands clientCommands = new net.minecraft.commands.Commands();
    /** The open screen, or null in the game. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.client.gui.screens.Screen screen;
    public final ServerPlayer serverPlayer;
    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui(this);
    public final net.minecraft.client.Options options = new net.minecraft.client.Options();
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();

    public com.mojang.blaze3d.platform.Window getWindow() { return window; }

    public Minecraft(Consumer<Component> chat) {
        instance = this;
        ServerLevel overworld = server.overworld();
        serverPlayer = new ServerPlayer(overworld, "Dev", chat);
        serverPlayer.setPos(0.5, ServerLevel.FLOOR_TOP + 1, 0.5);
        server.addPlayer(serverPlayer);
        player = new LocalPlayer(level, "Dev");
        player.setId(serverPlayer.getId());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        level.addFreshEntity(player);
        ChunkPos center = new ChunkPos(serverPlayer.blockPosition());
        for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++)
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++)
                level.getChunkSource().replaceWithPacketData(overworld.getChunkAt(center.x() + x, center.z() + z));
        var event = new AddClientReloadListenersEvent();
        ConsoleLauncher.postModBus(event);
        reloadListeners = event.listeners();
        // the first load of the resources runs the listeners too
        runReloadListeners();
    }

    public static Minecraft getInstance() { return instance; }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /** The loading screen while the packs reload, else null. */
    @Nullable
    public Overlay getOverlay() { return overlay; }

    /**
     * Reads the pack stack again (the game's F3+T), then runs the reload listeners on this thread; the future is
     * done when this returns.
     */
    public CompletableFuture<Void> reloadResourcePacks() {
        overlay = new LoadingOverlay();
        try {
            resourceManager.close();
            resourceManager = loadPacks();
            runReloadListeners();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            LOGGER.error("Resource reload failed", e);
            return CompletableFuture.failedFuture(e);
        } finally {
            overlay = null;
        }
    }

    /** Each listener in turn: its game-thread steps run here, its preparation on the background pool. */
    private void runReloadListeners() {
        // shaders are read again
        com.mojang.blaze3d.systems.RenderSystem.getDevice().clearPipelineCache();
        var gameTasks = new LinkedBlockingQueue<Runnable>();
        for (PreparableReloadListener listener : reloadListeners) {
            CompletableFuture<Void> done = listener.reload(resourceManager, Util.backgroundExecutor(), gameTasks::add);
            try {
                while (!done.isDone() || !gameTasks.isEmpty()) {
                    Runnable task = gameTasks.poll(10, TimeUnit.MILLISECONDS);
                    if (task != null) task.run();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted during a resource reload", e);
            }
            done.join();
        }
    }

    /**
     * The pack stack, bottom first: the mods' own resources, the packs of the sources the mods added
     * ({@link #PACK_SOURCES}), the fx packs ({@code fxpacks/*.fxpack}, as {@code fxpack/<file name>}), then the
     * resourcepacks folder (folders and zips, as {@code file/<name>}).
     */
    private MultiPackResourceManager loadPacks() {
        var packs = new ArrayList<PackResources>();
        for (Path root : net.neoforged.fml.loading.ClassScan.rootsWith("META-INF/neoforge.mods.toml")) {
            String id = "mod:" + root.getFileName();
            if (Files.isDirectory(root)) packs.add(new PathPackResources(id, root));
            else if (Files.isRegularFile(root)) packs.add(new FilePackResources(id, root.toFile()));
        }
        PACK_SOURCES.forEach(source -> source.loadPacks(packs::add));
        for (File file : sorted(new File(gameDirectory, "fxpacks"), f -> f.isFile() && f.getName().endsWith(".fxpack"))) {
            packs.add(new FilePackResources("fxpack/" + file.getName(), file));
        }
        for (File file : sorted(new File(gameDirectory, "resourcepacks"), f -> f.isDirectory() || f.getName().endsWith(".zip"))) {
            String id = "file/" + file.getName();
            packs.add(file.isDirectory() ? new PathPackResources(id, file.toPath()) : new FilePackResources(id, file));
        }
        return new MultiPackResourceManager(packs);
    }

    private static List<File> sorted(File folder, java.io.FileFilter filter) {
        File[] files = folder.listFiles(filter);
        if (files == null) return List.of();
        Arrays.sort(files);
        return List.of(files);
    }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    public MinecraftServer getSingleplayerServer() { return server; }

    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }

    /** Shows a screen (null closes the open one). */
    public void setScreen(@org.jetbrains.annotations.Nullable net.minecraft.client.gui.screens.Screen next) {
        var old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(640, 360);
    }

    /** Runs a typed /command as the player at once: the client's own commands first, else the server's. */
    public void runCommand(String line) {
        String root = line.substring(1).split("\\s+", 2)[0];
        var commands = clientCommands.getDispatcher().getRoot().getChild(root) != null ? clientCommands : server.getCommands();
        commands.performPrefixedCommand(server.createCommandSourceStack(serverPlayer), line);
    }

    /** The server moved the player: the local player takes its place and the chunks around it arrive. */
    private void followTeleport() {
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setOldPos();
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.xRotO = player.getXRot();
        player.yRotO = player.getYRot();
        ChunkPos center = new ChunkPos(serverPlayer.blockPosition());
        var overworld = server.overworld();
        for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++)
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++)
                if (level.getChunkAt(center.x() + x, center.z() + z) == null)
                    level.getChunkSource().replaceWithPacketData(overworld.getChunkAt(center.x() + x, center.z() + z));
    }

    /** One client tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        level.tickTime();
        level.setDefaultClockTime(server.overworld().getDefaultClockTime());
        if (serverPlayer.takeTeleport()) followTeleport();
        soundManager.tick();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // what moved during this tick has moved: the next tick's motion starts here
        for (var entity : level.getEntities()) entity.setOldPos();
    }

    /** One frame, right after a tick (partial tick 0). */
    public void runFrame() {
        runFrame(0);
    }

    /**
     * One frame at a partial tick (the part of the next tick gone by): the frame-start event, the level render, the
     * frame-end event. The stand-in draws nothing; the draws asked for are recorded ({@link com.mojang.blaze3d.systems.FrameDraws}).
     */
    public void runFrame(float partialTick) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(partialTick));
        gameRenderer.renderLevel(this, partialTick);
        if (screen != null) screen.render(new net.minecraft.client.gui.GuiGraphics(), 0, 0, partialTick);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(partialTick));
        com.mojang.blaze3d.systems.FrameDraws.endFrame();
    }

    /** One game tick of the integrated game: the server, then the client. */
    public void runTick() {
        server.tickServer();
        tick();
    }
}
