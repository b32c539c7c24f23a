package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.editor.resource.IResourcePath;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.fxpack.FXPacks;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Conversion of old fx files into a {@link FXProject}: every library resource referenced by the
 * fx file is written as a loose file into a resource folder next to the project, with the
 * references rewritten to that folder. The converter reuses the runtime load path (version
 * fixes, deserialization) instead of duplicating it.
 */
@OnlyIn(Dist.CLIENT)
public final class FXProjectConverter {
    private FXProjectConverter() {}

    /**
     * @param warnings problems found during conversion, such as library resources that could not
     *                 be read; references to those stay untouched
     */
    public record Result(FXProject project, List<String> warnings) {}

    /**
     * Converts a standalone old fx file into the given project file.
     */
    public static Result convertFile(File fxFile, File projectFile) throws Exception {
        CompoundTag tag;
        try (var input = Files.newInputStream(fxFile.toPath())) {
            tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
        }
        return convert(tag, projectFile, FXProjectConverter::readLoaded, FXInstanceEditing.idOf(fxFile));
    }

    /**
     * Converts an fx entry of an old pack archive into the given project file, unpacking every
     * referenced library resource from the archive.
     */
    public static Result convertPacked(File packFile, Identifier fxId, File projectFile) throws Exception {
        try (var zip = FileSystems.newFileSystem(packFile.toPath())) {
            CompoundTag tag;
            try (var input = Files.newInputStream(FXPacks.entryPath(zip, FXHelper.fileLocation(fxId)))) {
                tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            }
            return convert(tag, projectFile,
                    location -> {
                        var entry = FXPacks.entryPath(zip, location);
                        return Files.isRegularFile(entry) ? Files.readAllBytes(entry) : null;
                    },
                    fxId);
        }
    }

    private static Result convert(CompoundTag fxTag, File projectFile, LibrarySource source, @Nullable Identifier knownAs) throws Exception {
        var tag = FXHelper.applyVersionFixes(fxTag);
        var unpacker = new Unpacker(source, resourceDirectory(projectFile));
        if (tag.get("resources") instanceof CompoundTag) {
            unpacker.warnings.add("the embedded 'resources' section of an old export was dropped, nothing reads it anymore");
        }
        tag.remove("version");
        tag.remove("resources");
        unpacker.rewrite(tag);

        var project = new FXProject();
        if (knownAs != null) {
            project.addKnownAs(knownAs);
        }
        project.getFx().deserializeNBT(Platform.getFrozenRegistry(), tag, project.getKnownAs());

        // objects whose parent is not part of the project are re-parented to the root
        var objects = project.getFx().getFxData().objects();
        var ids = new HashSet<UUID>();
        ids.add(FXRuntime.ROOT_UUID);
        objects.forEach(object -> ids.add(object.id()));
        for (var object : objects) {
            if (!ids.contains(object.transform()._getInternalParentID())) {
                object.transform()._setInternalParentID(FXRuntime.ROOT_UUID);
            }
        }

        Files.createDirectories(projectFile.getAbsoluteFile().getParentFile().toPath());
        FXProject.TYPE.saveProjectToFile(project, projectFile);
        return new Result(project, List.copyOf(unpacker.warnings));
    }

    private static File resourceDirectory(File projectFile) {
        var absolute = projectFile.getAbsoluteFile();
        return new File(absolute.getParentFile(), FXFileActions.baseName(projectFile, FXProject.TYPE.getSuffix()) + "_resources");
    }

    /**
     * Reads the bytes of an fx library resource, or null when it is missing.
     */
    @FunctionalInterface
    private interface LibrarySource {
        byte @Nullable [] read(Identifier location) throws IOException;
    }

    /**
     * Reads library resources from the currently loaded packs (client resources first, then
     * server data).
     */
    private static byte @Nullable [] readLoaded(Identifier location) throws IOException {
        for (var pack : Minecraft.getInstance().getResourceManager().listPacks().toList()) {
            var supplier = pack.getResource(PackType.CLIENT_RESOURCES, location);
            if (supplier == null) {
                supplier = pack.getResource(PackType.SERVER_DATA, location);
            }
            if (supplier != null) {
                try (var input = supplier.get()) {
                    return input.readAllBytes();
                }
            }
        }
        return null;
    }

    /**
     * Writes referenced library resources as loose files below the resource directory and records
     * them, so every library resource is written at most once per conversion.
     */
    private static final class Unpacker {
        private final LibrarySource source;
        private final File directory;
        private final Map<Identifier, String> unpacked = new HashMap<>();
        private final Set<Identifier> inProgress = new HashSet<>();
        private final List<String> warnings = new ArrayList<>();
        /** The names of the files written so far, so two resources with the same last segment do not overwrite each other. */
        private final Set<String> written = new HashSet<>();

        private Unpacker(LibrarySource source, File directory) {
            this.source = source;
            this.directory = directory;
        }

        private void rewrite(CompoundTag tag) throws IOException {
            for (var key : List.copyOf(tag.keySet())) {
                if (tag.get(key) instanceof StringTag string) {
                    var local = unpackReference(string.value());
                    if (local != null) {
                        tag.putString(key, local);
                    }
                } else {
                    rewriteChild(tag.get(key));
                }
            }
        }

        private void rewriteChild(@Nullable Tag child) throws IOException {
            switch (child) {
                case CompoundTag compound -> rewrite(compound);
                case ListTag list -> {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof StringTag string) {
                            var local = unpackReference(string.value());
                            if (local != null) {
                                list.set(i, StringTag.valueOf(local));
                            }
                        } else {
                            rewriteChild(list.get(i));
                        }
                    }
                }
                case null, default -> {}
            }
        }

        private @Nullable String unpackReference(String value) throws IOException {
            // only file references into the photon_fx library namespace get unpacked
            if (value.startsWith("file(") && IResourcePath.parse(value) instanceof FilePath path
                    && path.location != null && "photon_fx".equals(path.location.getNamespace())) {
                return unpack(path.location);
            }
            return null;
        }

        /**
         * @return the new local reference of a library resource, or null when it is missing
         */
        private @Nullable String unpack(Identifier location) throws IOException {
            var done = unpacked.get(location);
            if (done != null) {
                return done;
            }
            if (!inProgress.add(location)) {
                // circular library references would recurse forever, the old one stays as is
                return null;
            }
            try {
                var bytes = source.read(location);
                if (bytes == null) {
                    warnings.add("library resource %s is missing, the reference to it was kept".formatted(location));
                    return null;
                }
                var tag = NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes)));
                rewrite(tag);
                var path = location.getPath();
                var file = freeFile(path.substring(path.lastIndexOf('/') + 1));
                Files.createDirectories(directory.toPath());
                NbtIo.write(tag, file.toPath());
                var reference = new FilePath(file).getPathWithType();
                unpacked.put(location, reference);
                return reference;
            } finally {
                inProgress.remove(location);
            }
        }

        /**
         * A file named {@code name} in the resource directory that no other library resource of this conversion
         * was written to: "glow.nbt", then "glow_1.nbt", "glow_2.nbt"...
         */
        private File freeFile(String name) {
            var dot = name.lastIndexOf('.');
            var base = dot > 0 ? name.substring(0, dot) : name;
            var extension = dot > 0 ? name.substring(dot) : "";
            var file = new File(directory, name);
            for (int i = 1; !written.add(file.getName()); i++) {
                file = new File(directory, base + "_" + i + extension);
            }
            return file;
        }
    }
}
