// Stand-in for the game's resource manager: a stack of packs, later packs over earlier ones.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }

    /** Files under {@code assets/<any namespace>/<path>/} whose id passes the filter, top pack first. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    Stream<PackResources> listPacks();
}
