// Stand-in for the game's resource pack: files by type and id.
package net.minecraft.server.packs;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.util.function.BiConsumer;

public interface PackResources extends AutoCloseable {
    @Nullable
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file under {@code <type>/<namespace>/<path>/}, by id. */
    void listResources(PackType type, String namespace, String path, BiConsumer<Identifier, IoSupplier<InputStream>> output);

    java.util.Set<String> getNamespaces(PackType type);

    String packId();

    @Override
    default void close() {}
}
