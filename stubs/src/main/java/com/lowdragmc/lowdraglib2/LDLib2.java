// Stand-in for the maker library's mod class: runs the client registration scan at client setup; sets up the
// UI scenario runner; serves its assets folder as a pack of the client's stack.
package com.lowdragmc.lowdraglib2;

import com.lowdragmc.lowdraglib2.registry.AutoRegistry;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

@Mod("ldlib2")
public class LDLib2 {
    public static final Logger LOGGER = LoggerFactory.getLogger("LDLib2");

    public LDLib2(IEventBus modBus) {
        com.lowdragmc.lowdraglib2.uitest.ScenarioRunner.init();
        modBus.addListener(FMLClientSetupEvent.class, event -> AutoRegistry.scanClient());
        modBus.addListener(AddPackFindersEvent.class, event -> {
            if (event.getPackType() == PackType.CLIENT_RESOURCES) {
                event.addRepositorySource(onLoad -> onLoad.accept(new PathPackResources("ldlib2", getAssetsDir().getParentFile().toPath())));
            }
        });
    }

    /** {@code <game folder>/ldlib2/assets}, created when missing. */
    public static File getAssetsDir() {
        File dir = Platform.getGamePath().resolve("ldlib2").resolve("assets").toFile();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            LOGGER.warn("Cannot create the assets folder {}", dir);
        }
        return dir;
    }

    public static boolean isClient() {
        return true;
    }
}
