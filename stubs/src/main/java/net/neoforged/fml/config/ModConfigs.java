// Stand-in for the loader's config registry: configs by mod id, loaded (to defaults) by the launcher.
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

    /** Loads every registered config; with no config files here, values take their defaults. */
    public static void loadAll() { CONFIGS.forEach(c -> c.getSpec().resetToDefaults()); }
}
