// Stand-in for the game's resource: a file of one pack.
package net.minecraft.server.packs.resources;

import net.minecraft.server.packs.PackResources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Has no metadata, unlike the game's Resource.
 */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> stream;

    public Resource(PackResources source, IoSupplier<InputStream> stream) {
        this.source = source;
        this.stream = stream;
    }

    public InputStream open() throws IOException { return stream.get(); }

    public PackResources source() { return source; }

    public String sourcePackId() { return source.packId(); }
}
