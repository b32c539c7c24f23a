/*
 * Wires the mod into the loader when it is constructed: it registers the client config, forces the
 * registries into being, gives the persisted parser three data types, and hangs listeners on the
 * mod bus and the game bus. Within a frame, running effects are updated with the partial tick at
 * the frame's start, baked after the opaque blocks, drawn after the level, and the frame state is
 * released once the whole frame is done. Client ticks advance the effects. Resource reloads drop
 * the loaded effects and warm them again. Block, chunk, level and tag events keep the collision
 * caches current. A server command and three client-bound payloads start effects from the server.
 */
package com.lowdragmc.photon;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.lowdragmc.photon.client.collision.BlockFilter;
import com.lowdragmc.photon.client.collision.CollisionWorld;
import com.lowdragmc.photon.client.fx.FXEffectExecutor;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXPreloader;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.render.PhotonRenderStats;
import com.lowdragmc.photon.client.render.PhotonFramePasses;
import com.lowdragmc.photon.client.render.PhotonRenderTypes;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.IShape;
import com.lowdragmc.photon.command.EffectCommand;
import com.lowdragmc.photon.command.EffectRemoveCommand;
import com.lowdragmc.photon.command.EffectSectionCommand;
import net.minecraft.commands.Commands;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.photon.gui.editor.FXEditor;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import com.lowdragmc.photon.test.gametest.PhotonGameTests;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod class the loader constructs.
 */
@Mod(Photon.MOD_ID)
public class Photon {
    public static final String MOD_ID = "photon";
    public static final Logger LOGGER = LoggerFactory.getLogger("Photon");

    public Photon(IEventBus modBus, ModContainer container) {
        // A CLIENT config, so its values live per client; clientSetup and the rendering code read
        // them through PhotonConfig.INSTANCE.
        container.registerConfig(ModConfig.Type.CLIENT, PhotonConfig.CONFIG_SPEC);
        // The method body is empty; calling it runs PhotonRegistries' static initializer, so both
        // registries exist before anything looks them up.
        PhotonRegistries.init();
        // Each registration gives the parser a writer and a reader for one field type, so
        // persisted effect data holding number functions, shapes or materials can be written and
        // read back.
        PersistedParser.registerType(NumberFunction.class, NumberFunction::write, NumberFunction::read);
        PersistedParser.registerType(IShape.class, IShape::write, IShape::read);
        PersistedParser.registerType(IMaterial.class, IMaterial::write, IMaterial::read);
        modBus.addListener(FMLClientSetupEvent.class, this::clientSetup);
        modBus.addListener(RegisterPayloadHandlersEvent.class, this::registerPayloads);
        modBus.addListener(RegisterGameTestsEvent.class, PhotonGameTests::registerTests);
        // The start time is taken before tickAll, so the span handed to the TICK counter covers
        // the whole advance of every running effect.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            long start = System.nanoTime();
            FXEffectExecutor.tickAll();
            PhotonRenderStats.cpu(PhotonRenderStats.Cpu.TICK, start);
        });
        // effects come from the packs: a reload drops the loaded ones and warms the kept ones again
        modBus.addListener(AddClientReloadListenersEvent.class, event -> event.addListener(id("fx"),
                (ResourceManagerReloadListener) manager -> {
                    // Runs first, so the warm-up below loads effects from the new packs instead of
                    // reusing stale cached ones; clearing also bumps FXHelper's generation, so
                    // work still in flight for the old cache is dropped.
                    FXHelper.clearCache();
                    // a new generation first, so the warm-up does not go by compile failures of the old shaders
                    PhotonRenderTypes.onResourcesReloaded();
                    // Runs after the render types have moved to a new generation, so the effects
                    // kept warm are prepared against the new shaders.
                    FXPreloader.onResourcesReloaded();
                    PhotonFramePasses.preload();
                }));
        // RenderFrameEvent.Pre comes before the level is rendered, so each effect is brought to
        // this frame's partial tick before AfterOpaqueBlocks bakes it.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> {
            FXPreloader.onFrameStart();
            FXEffectExecutor.frameAll(event.getPartialTick());
        });
        // the level's frame: effects bake and draw after the opaque world and after the level, and let go at its end
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterOpaqueBlocks.class, event ->
                PhotonWorldRenderState.afterOpaque(event.getCamera(), event.getPartialTick(), FXEffectExecutor::bakeAll));
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterLevel.class, event -> PhotonWorldRenderState.afterLevel());
        // Runs once the whole frame is finished, closing what afterOpaque opened in the same
        // frame.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, event -> PhotonWorldRenderState.endFrame());
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, this::registerCommands);
        // A client command, so the editor opens locally on the player's own game, with no server
        // permission check.
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, event -> event.getDispatcher().register(
                Commands.literal("photon_editor").executes(context -> {
                    var window = EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new);
                    // Esc does not close the editor screen, so the key stays free for the editor
                    // itself.
                    Minecraft.getInstance().setScreen(new ModularUIScreen(new ModularUI(UI.of(window)).shouldCloseOnEsc(false),
                            Component.translatable("photon.gui.editor.title")));
                    // Brigadier reads the returned 1 as one successful execution.
                    return 1;
                })));
        registerCollisionHooks();
        LOGGER.info("Photon constructed");
    }

    private void clientSetup(FMLClientSetupEvent event) {
        LOGGER.info("Photon client setup: collision section cache limit {}", PhotonConfig.INSTANCE.collisionSectionCacheLimit.get());
        // The same preload also runs after every resource reload, in the fx reload listener.
        PhotonFramePasses.preload();
    }

    /** Keeps the collision caches of client levels in step with block, chunk, level and tag changes. */
    private void registerCollisionHooks() {
        // Neighbour notifications fire on both logical sides; only client levels feed the
        // collision caches, so server-side changes are ignored here.
        NeoForge.EVENT_BUS.addListener(BlockEvent.NeighborNotifyEvent.class, event -> {
            if (event.getLevel().isClientSide())
                CollisionWorld.blockChanged(event.getLevel(), event.getPos().getX(), event.getPos().getY(), event.getPos().getZ());
        });
        // A chunk load and a chunk unload are reported the same way, so the collision cache hears
        // of any chunk that appears or goes away.
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event ->
                CollisionWorld.chunkChanged(event.getLevel(), event.getChunk().getPos().x(), event.getChunk().getPos().z()));
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, event ->
                CollisionWorld.chunkChanged(event.getLevel(), event.getChunk().getPos().x(), event.getChunk().getPos().z()));
        // Lets CollisionWorld release everything it keeps for a level that is going away.
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, event -> CollisionWorld.levelUnloaded(event.getLevel()));
        NeoForge.EVENT_BUS.addListener(TagsUpdatedEvent.class, event -> BlockFilter.tagsChanged());
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "1" is the network version of this payload set. All three payloads go from server to
        // client and run their handler there.
        event.registrar("1")
                .playToClient(EffectCommand.TYPE, EffectCommand.CODEC, EffectCommand::execute)
                .playToClient(EffectRemoveCommand.TYPE, EffectRemoveCommand.CODEC, EffectRemoveCommand::execute)
                .playToClient(EffectSectionCommand.TYPE, EffectSectionCommand.CODEC, EffectSectionCommand::execute);
    }

    private void registerCommands(RegisterCommandsEvent event) {
        // The whole /photon tree requires gamemaster permission; the three effect subcommands hang
        // under /photon fx.
        event.getDispatcher().register(Commands.literal("photon")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("fx")
                        .then(EffectSectionCommand.createServerCommand())
                        .then(EffectRemoveCommand.createServerCommand())
                        .then(EffectCommand.createServerCommand())));
    }

    /**
     * Builds photon:<path>; for example, id("fx") names the reload listener above.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
