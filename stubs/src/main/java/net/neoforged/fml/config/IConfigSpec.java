// Stand-in for the loader's config spec interface.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Resets every value to its default (what loading an absent config file does). */
    void resetToDefaults();
}
