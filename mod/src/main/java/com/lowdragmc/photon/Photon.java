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
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> FXEffectExecutor.tickAll());
        LOGGER.info("Photon constructed");
    }

    private void clientSetup(FMLClientSetupEvent event) {
        LOGGER.info("Photon client setup: collision section cache limit {}", PhotonConfig.INSTANCE.collisionSectionCacheLimit.get());
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
