// Stand-in for the loader's launcher and the integrated game's console: finds mods by their
// META-INF/neoforge.mods.toml and @Mod class, constructs them with their bus and container,
// fires the loader and game events, then reads commands from standard input. The game and the mods are loaded
// through the transforming class loader, which applies the mixins the mods' configs declare.
package net.neoforged.fml.loading;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.mixin.TransformingClassLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConsoleLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Loader");
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();
    private static Minecraft game;
    /** Console lines that mods handle, by their first word (see {@link #registerConsoleLine}). */
    private static final java.util.Map<String, java.util.function.BiConsumer<Minecraft, String>> MOD_LINES = new java.util.concurrent.ConcurrentHashMap<>();

    private ConsoleLauncher() {}

    public static void main(String[] args) throws Exception {
        if (!(ConsoleLauncher.class.getClassLoader() instanceof TransformingClassLoader)) {
            // the game and the mods run in the transforming class loader, which applies the mods' mixins
            ClassLoader loader = TransformingClassLoader.get();
            Thread.currentThread().setContextClassLoader(loader);
            Class.forName(ConsoleLauncher.class.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        Minecraft mc = boot(message -> System.out.println("[chat] " + message.getString()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && handle(mc, line.trim())) {
            System.out.flush();
        }
        LOGGER.info("Stopping");
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(mc.level));
    }

    /** Loads the mods and starts the game once; later calls return the running game. */
    public static synchronized Minecraft boot(Consumer<Component> chat) {
        if (game != null) return game;
        for (Path root : ClassScan.rootsWith("META-INF/neoforge.mods.toml")) {
            try {
                Matcher m = MOD_ID.matcher(ClassScan.read(root, "META-INF/neoforge.mods.toml"));
                while (m.find()) construct(root, m.group(1));
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to load mods from " + root, e);
            }
        }
        ModConfigs.loadAll(Path.of(System.getProperty("game.dir", "run")).toAbsolutePath().resolve("config"));
        postModBus(new net.neoforged.neoforge.event.AddPackFindersEvent(net.minecraft.server.packs.PackType.CLIENT_RESOURCES, Minecraft.PACK_SOURCES::add));
        postModBus(new FMLCommonSetupEvent());
        postModBus(new FMLClientSetupEvent());
        postModBus(new net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent());
        postModBus(new net.neoforged.neoforge.event.RegisterGameTestsEvent());
        game = new Minecraft(chat);
        MinecraftServer server = game.getSingleplayerServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(game.clientCommands.getDispatcher()));
        // joining the world: the server's tags reach the client
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.TagsUpdatedEvent(net.neoforged.neoforge.event.TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        LOGGER.info("Game started: player at {} {} {}", game.player.getX(), game.player.getY(), game.player.getZ());
        return game;
    }

    /** A mod handles the console lines whose first word is {@code verb} (the maker library's {@code scenario}). */
    public static void registerConsoleLine(String verb, java.util.function.BiConsumer<Minecraft, String> handler) {
        MOD_LINES.put(verb, handler);
    }

    public static void postModBus(Event event) {
        for (ModContainer container : CONTAINERS) container.getEventBus().post(event);
    }

    private static void construct(Path root, String modId) throws ReflectiveOperationException {
        for (String name : ClassScan.classesMentioning(root, "Lnet/neoforged/fml/common/Mod;")) {
            Class<?> type = Class.forName(name);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId)) continue;
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId, bus);
            CONTAINERS.add(container);
            Constructor<?> ctor = type.getConstructors()[0];
            Object[] params = new Object[ctor.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                Class<?> p = ctor.getParameterTypes()[i];
                params[i] = p == IEventBus.class ? bus : p == ModContainer.class ? container
                        : p == Dist.class ? Dist.CLIENT : null;
                if (params[i] == null) throw new IllegalStateException("Cannot inject " + p + " into " + type);
            }
            ctor.newInstance(params);
            LOGGER.info("Constructed mod {} ({})", modId, name);
            return;
        }
        throw new IllegalStateException("No @Mod class for mod id " + modId + " in " + root);
    }

    /**
     * One console line: a /command (the client's commands first), "tick N" (each tick followed by a frame), "frame P" (a
     * frame at partial tick P after the last tick), "draws" ("draws vertices": with the positions of their vertices, "draws samplers": with the samplers of their textures), "reload",
     * "quit", or the window's input to the open screen: "screen", "click x y [button]", "drag x1 y1 x2 y2",
     * "key name [ctrl|shift|alt]...", "type text", "close". Returns false to stop.
     */
    public static boolean handle(Minecraft mc, String line) {
        if (line.isEmpty()) return true;
        if (line.equals("quit")) return false;
        if (line.startsWith("/")) {
            mc.runCommand(line);
        } else if (WindowInput.handle(mc, line)) {
            System.out.flush();
        } else if (line.matches("tick\\s+\\d+")) {
            int n = Integer.parseInt(line.substring(4).trim());
            for (int i = 0; i < n; i++) {
                mc.runTick();
                mc.runFrame();
            }
            System.out.println("Ticked " + n + " (game time " + mc.level.getGameTime() + ")");
        } else if (line.matches("frame\\s+(0|1|0?\\.\\d+|1\\.0*)")) {
            float partial = Float.parseFloat(line.substring(5).trim());
            mc.runFrame(partial);
            System.out.println("Frame at partial tick " + partial);
        } else if (line.matches("draws( vertices| samplers)?")) {
            // what the last frame asked the renderer to draw
            var draws = com.mojang.blaze3d.systems.FrameDraws.lastFrame();
            System.out.println("Draws of the last frame: " + draws.size());
            for (var draw : draws) {
                System.out.println("  " + draw + (line.endsWith("samplers") ? draw.samplerList() : ""));
                float[] p = line.endsWith("vertices") ? draw.positions() : new float[0];
                for (int v = 0; v < p.length; v += 3) System.out.printf("    %.3f %.3f %.3f%n", p[v], p[v + 1], p[v + 2]);
            }
        } else if (line.equals("reload")) {
            // the game's F3+T
            boolean done = !mc.reloadResourcePacks().isCompletedExceptionally();
            System.out.println(done ? "Reloaded resources: " + mc.getResourceManager().listPacks().count() + " packs" : "Resource reload failed");
        } else if (MOD_LINES.containsKey(line.split("\\s+", 2)[0])) {
            MOD_LINES.get(line.split("\\s+", 2)[0]).accept(mc, line);
        } else {
            System.out.println("Unknown console input: " + line + " (type /<command>, tick <n>, frame <partial tick>, draws, reload, screen, click, drag, key, type, close or quit)");
        }
        return true;
    }
}
