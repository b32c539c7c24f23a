package com.lowdragmc.photon;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import com.lowdragmc.photon.client.fx.FXEffectExecutor;
import com.lowdragmc.photon.command.EffectCommand;
import com.lowdragmc.photon.command.EffectRemoveCommand;
import com.lowdragmc.photon.command.EffectSectionCommand;
import net.minecraft.commands.Commands;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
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
        container.registerConfig(ModConfig.Type.CLIENT, PhotonConfig.CONFIG_SPEC);
        PhotonRegistries.init();
        modBus.addListener(FMLClientSetupEvent.class, this::clientSetup);
        modBus.addListener(RegisterPayloadHandlersEvent.class, this::registerPayloads);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> FXEffectExecutor.tickAll());
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, this::registerCommands);
        LOGGER.info("Photon constructed");
    }

    private void clientSetup(FMLClientSetupEvent event) {
        LOGGER.info("Photon client setup: collision section cache limit {}", PhotonConfig.INSTANCE.collisionSectionCacheLimit.get());
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToClient(EffectCommand.TYPE, EffectCommand.CODEC, EffectCommand::execute)
                .playToClient(EffectRemoveCommand.TYPE, EffectRemoveCommand.CODEC, EffectRemoveCommand::execute)
                .playToClient(EffectSectionCommand.TYPE, EffectSectionCommand.CODEC, EffectSectionCommand::execute);
    }

    private void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("photon")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("fx")
                        .then(EffectSectionCommand.createServerCommand())
                        .then(EffectRemoveCommand.createServerCommand())
                        .then(EffectCommand.createServerCommand())));
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
