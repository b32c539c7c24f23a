// Stand-in for the loader's pack-finder event (mod bus, once at start): the sources mods add here are asked for
// their packs at each load of the client's pack stack, which puts them above the mods' own resources.
package net.neoforged.neoforge.event;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.function.Consumer;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public PackType getPackType() { return packType; }

    public void addRepositorySource(RepositorySource source) { sources.accept(source); }
}
