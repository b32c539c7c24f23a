package com.lowdragmc.photon.client.fx.fxpack;

import com.lowdragmc.photon.Photon;

import com.lowdragmc.photon.client.fx.FXHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipException;

/**
 * Fx packs: zip resource packs, {@code <pack>.fxpack} in the fxpacks folder, whose effects live under the namespace
 * {@code <pack>}. The game mounts every one of them at a resource reload, as the pack {@code fxpack/<file name>}, and
 * holds it open from then on; an edit releases the game's handle first, and the pack is read again from the new file.
 */
public final class FXPacks {
    static final String SUFFIX = ".fxpack";

    private FXPacks() {}

    /** Where an effect of a pack is played from. */
    public record Resolution(Status status, @Nullable String sourcePackId) {
        public enum Status {
            /** The pack serves it. */
            LIVE,
            /** Another pack, {@link #sourcePackId()}, serves it over this one. */
            SHADOWED,
            /** The game has not mounted the pack (yet): a resource reload mounts it. */
            NOT_MOUNTED,
            /** The mounted pack does not hold it. */
            MISSING
        }
    }

    /** The pack could not be replaced while the game holds it open. */
    public static class PackInUseException extends IOException {
        public PackInUseException(File pack, Throwable cause) {
            super(pack.getName() + " is held open by the game", cause);
        }
    }

    /** {@code <game folder>/fxpacks}, created when missing. */
    public static File getFxPacksDir() {
        var dir = new File(Minecraft.getInstance().gameDirectory, "fxpacks");
        dir.mkdirs();
        return dir;
    }

    /** Whether a resource reload mounts the file: an {@code .fxpack} right in the fxpacks folder. */
    public static boolean isLoadable(File pack) {
        return pack.isFile() && pack.getName().endsWith(SUFFIX) && inFolder(pack);
    }

    /** Whether the system keeps the file from being moved, as Windows does while it is held open. */
    public static boolean isFileLocked(File pack) {
        if (!pack.isFile()) return false;
        var moved = new File(pack.getPath() + ".lockcheck");
        if (!pack.renameTo(moved)) return true;
        if (!moved.renameTo(pack)) Photon.LOGGER.warn("Cannot move {} back after a lock check", pack);
        return false;
    }

    public static boolean isMounted(File pack) {
        return mounted(pack) != null;
    }

    public static Resolution resolve(File pack, Identifier fx) {
        var mounted = mounted(pack);
        if (mounted == null) return new Resolution(Resolution.Status.NOT_MOUNTED, null);
        var location = FXHelper.fileLocation(fx);
        var served = mounted.getResource(PackType.CLIENT_RESOURCES, location) == null ? null
                : Minecraft.getInstance().getResourceManager().getResource(location).orElse(null);
        if (served == null) return new Resolution(Resolution.Status.MISSING, null);
        return new Resolution(served.source() == mounted ? Resolution.Status.LIVE : Resolution.Status.SHADOWED, served.sourcePackId());
    }

    /** The effects in the pack, sorted. */
    public static List<Identifier> listFx(File pack) throws IOException {
        var out = new ArrayList<Identifier>();
        try (var zip = open(pack, false)) {
            var assets = zip.getPath("assets");
            if (!Files.isDirectory(assets)) return out;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (var namespace : namespaces.toList()) {
                    var fxDir = namespace.resolve("fx");
                    if (!Files.isDirectory(fxDir)) continue;
                    try (Stream<Path> files = Files.walk(fxDir)) {
                        for (var file : files.filter(f -> f.toString().endsWith(".fx") && Files.isRegularFile(f)).toList()) {
                            var path = fxDir.relativize(file).toString();
                            var id = Identifier.tryBuild(namespace.getFileName().toString(), path.substring(0, path.length() - 3));
                            if (id != null) out.add(id);
                        }
                    }
                }
            }
        }
        out.sort(null);
        return out;
    }

    /** Takes an effect out of a pack; a mounted pack stops serving it at once. */
    public static void removeFx(File pack, Identifier fx) throws IOException {
        edit(pack, false, zip -> {
            var entry = entryPath(zip, FXHelper.fileLocation(fx));
            if (!Files.isRegularFile(entry)) throw new NoSuchFileException(fx + " is not in " + pack.getName());
            Files.delete(entry);
        });
        FXHelper.invalidate(List.of(fx));
    }

    /** A change to a pack's zip. */
    interface Edit {
        void apply(FileSystem zip) throws IOException;
    }

    /**
     * Writes into a pack, releasing the game's handle on it first and again after, when it is mounted. The materials
     * no effect of the pack draws with any more are swept out.
     */
    static void edit(File pack, boolean create, Edit edit) throws IOException {
        boolean mounted = isMounted(pack);
        if (mounted) release(pack);
        try (var zip = open(pack, create)) {
            edit.apply(zip);
            FXPackExporter.sweepMaterials(zip);
        } catch (FileSystemException e) {
            if (mounted && !(e instanceof NoSuchFileException)) throw new PackInUseException(pack, e);
            throw e;
        } finally {
            // a read on another thread (a preload) may have opened the pack again while it was written
            if (mounted) release(pack);
        }
    }

    /** Closes the game's zip handle on a mounted pack; the pack opens the file again when next read. */
    private static void release(File pack) {
        if (mounted(pack) instanceof FilePackResources resources) resources.close();
    }

    /** The zip entry of a resource ({@link FXHelper#fileLocation} for an effect). */
    public static Path entryPath(FileSystem zip, Identifier location) {
        return zip.getPath("assets", location.getNamespace(), location.getPath());
    }

    /** Opens a pack as a zip file system; a file that is no zip fails with an IOException. */
    static FileSystem open(File pack, boolean create) throws IOException {
        try {
            return FileSystems.newFileSystem(pack.toPath(), create ? Map.of("create", "true") : Map.of());
        } catch (ProviderNotFoundException e) {
            throw new ZipException(pack.getName() + " is not a zip file");
        }
    }

    @Nullable
    private static PackResources mounted(File pack) {
        if (!inFolder(pack)) return null;
        var id = "fxpack/" + pack.getName();
        return Minecraft.getInstance().getResourceManager().listPacks().filter(p -> p.packId().equals(id)).findFirst().orElse(null);
    }

    private static boolean inFolder(File pack) {
        var parent = pack.getAbsoluteFile().toPath().normalize().getParent();
        return getFxPacksDir().toPath().toAbsolutePath().normalize().equals(parent);
    }
}
