// Stand-in for the loader's config registry: configs by mod id, loaded from the game's config folder by the launcher.
package net.neoforged.fml.config;

import java.util.ArrayList;
import java.util.List;

public final class ModConfigs {
    private static final List<ModConfig> CONFIGS = new ArrayList<>();

    private ModConfigs() {}

    public static void register(ModConfig config) { CONFIGS.add(config); }

    public static List<ModConfig> getModConfigs(String modId) {
        return CONFIGS.stream().filter(c -> c.getModId().equals(modId)).toList();
    }

    /** Loads every registered config from {@code <config dir>/<modid>-<type>.toml}. */
    public static void loadAll(java.nio.file.Path configDir) { CONFIGS.forEach(c -> c.getSpec().load(configDir.resolve(c.getFileName()))); }
}
