// Stand-in for the maker library's platform helper: the registry provider and the game folder.
package com.lowdragmc.lowdraglib2;

import net.minecraft.core.HolderLookup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Platform {
    private static final HolderLookup.Provider FROZEN_REGISTRY = new HolderLookup.Provider() {
        @Override
        public String toString() {
            return "FrozenRegistry";
        }
    };

    private Platform() {}

    /** One shared (empty) provider. */
    public static HolderLookup.Provider getFrozenRegistry() {
        return FROZEN_REGISTRY;
    }

    /**
     * The game folder: the system property {@code game.dir}, by default {@code run} in the working directory,
     * made absolute. The folder is created when missing.
     */
    public static Path getGamePath() {
        Path path = Path.of(System.getProperty("game.dir", "run")).toAbsolutePath().normalize();
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the game folder " + path, e);
        }
        return path;
    }
}
