// Stand-in for the game's zip resource pack: one zip file, opened on first use and held open until the pack is closed.
package net.minecraft.server.packs;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FilePackResources implements PackResources {
    private static final Logger LOGGER = LoggerFactory.getLogger("FilePackResources");
    private final String id;
    private final SharedZipFileAccess zipFileAccess;

    public FilePackResources(String id, File file) {
        this.id = id;
        this.zipFileAccess = new SharedZipFileAccess(file);
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        String name = type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
        return zipFileAccess.has(name) ? () -> zipFileAccess.open(name) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<Identifier, IoSupplier<InputStream>> output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return;
        String base = type.getDirectory() + "/" + namespace + "/";
        String prefix = base + path + "/";
        for (ZipEntry entry : Collections.list(zip.entries())) {
            if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
            Identifier id = Identifier.tryBuild(namespace, entry.getName().substring(base.length()));
            // Entries whose path makes no valid id are skipped silently, where the game's zip pack
            // logs a warning for each.
            if (id != null) output.accept(id, () -> zipFileAccess.open(entry.getName()));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return out;
        String prefix = type.getDirectory() + "/";
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            int end = name.indexOf('/', prefix.length());
            // Any first folder name is taken, unlike the game's zip pack, which keeps only valid
            // namespaces and logs the others, so an entry such as assets/Bad Name/x.json is listed
            // here.
            if (name.startsWith(prefix) && end > prefix.length()) out.add(name.substring(prefix.length(), end));
        }
        return out;
    }

    @Override
    public String packId() { return id; }

    @Override
    public void close() { zipFileAccess.close(); }

    /** The pack's zip, opened once; a file that does not open is not tried again. */
    public static class SharedZipFileAccess implements AutoCloseable {
        final File file;
        @Nullable
        private ZipFile zipFile;
        private boolean failedToLoad;

        SharedZipFileAccess(File file) { this.file = file; }

        @Nullable
        synchronized ZipFile getOrCreateZipFile() {
            if (zipFile == null && !failedToLoad) {
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException e) {
                    LOGGER.error("Failed to open pack {}: {}", file, e.toString());
                    failedToLoad = true;
                }
            }
            return zipFile;
        }

        synchronized boolean has(String name) {
            ZipFile zip = getOrCreateZipFile();
            ZipEntry entry = zip == null ? null : zip.getEntry(name);
            return entry != null && !entry.isDirectory();
        }

        /** Opens an entry, reopening the zip if it was released since the entry was found. */
        synchronized InputStream open(String name) throws IOException {
            ZipFile zip = getOrCreateZipFile();
            ZipEntry entry = zip == null ? null : zip.getEntry(name);
            if (entry == null) throw new java.io.FileNotFoundException(name + " in " + file);
            return zip.getInputStream(entry);
        }

        @Override
        public synchronized void close() {
            if (zipFile == null) return;
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
            zipFile = null;
        }
    }
}
