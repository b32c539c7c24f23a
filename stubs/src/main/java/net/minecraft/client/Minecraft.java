// Stand-in for the game client: its level and player, the integrated server, the game thread and the tick loop.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.function.Consumer;

public class Minecraft {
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
    private net.minecraft.server.packs.resources.MultiPackResourceManager resourceManager = loadPacks();
    public final ServerPlayer serverPlayer;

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
    }

    public static Minecraft getInstance() { return instance; }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }

    /** Re-reads the pack stack: the mods' own resources, then every pack in the resourcepacks folder. */
    public java.util.concurrent.CompletableFuture<Void> reloadResourcePacks() {
        resourceManager.close();
        resourceManager = loadPacks();
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    private net.minecraft.server.packs.resources.MultiPackResourceManager loadPacks() {
        var packs = new java.util.ArrayList<net.minecraft.server.packs.PackResources>();
        for (java.nio.file.Path root : net.neoforged.fml.loading.ClassScan.rootsWith("META-INF/neoforge.mods.toml")) {
            if (java.nio.file.Files.isDirectory(root)) packs.add(new net.minecraft.server.packs.PathPackResources("mod:" + root.getFileName(), root));
        }
        java.io.File[] folders = new java.io.File(gameDirectory, "resourcepacks").listFiles(java.io.File::isDirectory);
        if (folders != null) {
            java.util.Arrays.sort(folders);
            for (java.io.File folder : folders) packs.add(new net.minecraft.server.packs.PathPackResources("file/" + folder.getName(), folder.toPath()));
        }
        return new net.minecraft.server.packs.resources.MultiPackResourceManager(packs);
    }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    public MinecraftServer getSingleplayerServer() { return server; }

    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }

    /** One client tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        level.tickTime();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One game tick of the integrated game: the server, then the client. */
    public void runTick() {
        server.tickServer();
        tick();
    }
}
