// Stand-in for the game's source of packs: at each load of the pack stack it hands on the packs it has.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.PackResources;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<PackResources> onLoad);
}
