// Stand-in for the game's client resource manager over a pack stack.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import java.io.InputStream;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class MultiPackResourceManager implements ResourceManager {
    private final List<PackResources> packs;

    public MultiPackResourceManager(List<PackResources> packs) { this.packs = List.copyOf(packs); }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            // Only client assets are read; the game's manager takes its pack type in its
            // constructor and also applies pack filters.
            IoSupplier<InputStream> stream = packs.get(i).getResource(PackType.CLIENT_RESOURCES, id);
            if (stream != null) return Optional.of(new Resource(packs.get(i), stream));
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                pack.listResources(PackType.CLIENT_RESOURCES, namespace, path, (id, stream) -> {
                    if (filter.test(id)) out.put(id, new Resource(pack, stream));
                });
            }
        }
        return out;
    }

    @Override
    public Stream<PackResources> listPacks() { return packs.stream(); }

    public void close() { packs.forEach(PackResources::close); }
}
