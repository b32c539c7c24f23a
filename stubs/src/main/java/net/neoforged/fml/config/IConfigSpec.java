// Stand-in for the loader's config spec interface.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Reads the values from the config file, or writes it with the defaults when it is absent. */
    void load(java.nio.file.Path file);
}
