package com.lowdragmc.photon.client.fx.fxpack;

import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.editor.resource.IResourcePath;
import com.lowdragmc.photon.PhotonRegistries;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.UIResourceMaterial;
import com.lowdragmc.photon.gui.editor.resource.MaterialResource;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes effects into fx packs, each with the sources its FX instances place, so that the pack plays on its own.
 */
public final class FXPackExporter {
    private FXPackExporter() {}

    /** Where the pack keeps the library materials its effects draw with, each named by its content. */
    private static final String MATERIALS = "file(assets/photon_fx/material/";

    /** What an export wrote: the effect's id, how many effect and material files, and what could not be carried. */
    public record Result(List<String> warnings, Identifier fxId, int fileCount) {}

    /** The id of effect {@code fxName} in pack {@code packName}; fails on characters an id cannot hold. */
    public static Identifier fxId(String packName, String fxName) {
        return Identifier.fromNamespaceAndPath(packName, fxName);
    }

    /**
     * Adds the effect to the pack (created when missing) as {@code <packName>:<fxName>}, replacing an earlier one of
     * that id. The sources it places go in under their own ids; a source that cannot be read is a warning. The library
     * materials they draw with go in as well, and their references are rewritten to point into the pack.
     */
    public static Result exportInto(File pack, String packName, String fxName, FX fx, HolderLookup.Provider provider) throws IOException {
        var id = fxId(packName, fxName);
        var parent = pack.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        var warnings = new ArrayList<String>();
        var seen = new HashSet<Identifier>();
        int[] files = {0};
        FXPacks.edit(pack, true, zip -> {
            var materials = new MaterialPacker(zip, warnings);
            var root = fx.serializeNBT(provider);
            references(root, materials::pack);
            write(zip, id, root);
            files[0]++;
            seen.add(id);
            var queue = new ArrayDeque<>(InstanceBaker.directSources(root.getCompoundOrEmpty("fxData")));
            while (!queue.isEmpty()) {
                var source = queue.poll();
                if (!seen.add(source)) continue;
                var tag = FXHelper.readTag(source);
                if (tag != null) {
                    references(tag, materials::pack);
                    write(zip, source, tag);
                    files[0]++;
                } else if ((tag = read(zip, source)) == null) {
                    warnings.add(source + " is placed but could not be read; it is not in the pack");
                    continue;
                }
                queue.addAll(InstanceBaker.directSources(tag.getCompoundOrEmpty("fxData")));
            }
            files[0] += materials.written.size();
        });
        // A mounted pack serves the new files from now on.
        FXHelper.invalidate(seen);
        return new Result(List.copyOf(warnings), id, files[0]);
    }

    private static void write(FileSystem zip, Identifier fx, CompoundTag root) throws IOException {
        var entry = FXPacks.entryPath(zip, FXHelper.fileLocation(fx));
        Files.createDirectories(entry.getParent());
        try (var out = Files.newOutputStream(entry)) {
            NbtIo.writeCompressed(root, out);
        }
    }

    /** An effect already in the pack. */
    @Nullable
    private static CompoundTag read(FileSystem zip, Identifier fx) throws IOException {
        var entry = FXPacks.entryPath(zip, FXHelper.fileLocation(fx));
        if (!Files.isRegularFile(entry)) return null;
        try (var in = Files.newInputStream(entry)) {
            return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }
    }

    /** Turns a material reference into another one; null keeps it. */
    private interface Reference {
        @Nullable
        String rewrite(String reference) throws IOException;
    }

    /** Rewrites every library material reference in the tag, at any depth (objects, instance records, materials). */
    private static void references(@Nullable Tag tag, Reference reference) throws IOException {
        if (tag instanceof CompoundTag compound) {
            if (compound.getStringOr("type", "").equals(PhotonRegistries.MATERIALS.getKey(UIResourceMaterial.class))
                    && compound.get("data") instanceof CompoundTag data
                    && data.get("resourcePath") instanceof StringTag path) {
                var rewritten = reference.rewrite(path.value());
                if (rewritten != null) data.putString("resourcePath", rewritten);
            }
            for (var key : compound.keySet()) references(compound.get(key), reference);
        } else if (tag instanceof ListTag list) {
            for (var child : list) references(child, reference);
        }
    }

    /** The library materials packed by one export. */
    private static final class MaterialPacker {
        private final FileSystem zip;
        private final List<String> warnings;
        private final Map<String, String> packed = new HashMap<>();
        private final Set<String> inProgress = new HashSet<>();
        private final Set<String> written = new HashSet<>();

        private MaterialPacker(FileSystem zip, List<String> warnings) {
            this.zip = zip;
            this.warnings = warnings;
        }

        /** The packed reference of a library material, with the materials it refers to packed as well. */
        @Nullable
        private String pack(String reference) throws IOException {
            if (!(IResourcePath.parse(reference) instanceof FilePath path)) return null;
            if (reference.startsWith(MATERIALS) && Files.isRegularFile(FXPacks.entryPath(zip, path.location))) return null;
            var done = packed.get(reference);
            // a chain of materials that comes back to itself is kept as it is
            if (done != null || !inProgress.add(reference)) return done;
            try {
                CompoundTag tag;
                try (var in = MaterialResource.open(path)) {
                    tag = NbtIo.read(new DataInputStream(in));
                } catch (IOException e) {
                    warnings.add("material " + reference + " is used but could not be read; it is not in the pack");
                    return null;
                }
                references(tag, this::pack);
                var bytes = new ByteArrayOutputStream();
                NbtIo.write(tag, new DataOutputStream(bytes));
                var name = HexFormat.of().formatHex(sha256(bytes.toByteArray()), 0, 10) + MaterialResource.INSTANCE.getFileExtension();
                var entry = zip.getPath("assets", "photon_fx", "material", name);
                Files.createDirectories(entry.getParent());
                Files.write(entry, bytes.toByteArray());
                written.add(name);
                packed.put(reference, MATERIALS + name + ")");
                return MATERIALS + name + ")";
            } finally {
                inProgress.remove(reference);
            }
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the packed materials that no effect of the pack draws with, directly or through another material. */
    static void sweepMaterials(FileSystem zip) throws IOException {
        var dir = zip.getPath("assets", "photon_fx", "material");
        if (!Files.isDirectory(dir)) return;
        var tags = new ArrayDeque<CompoundTag>();
        try (var files = Files.walk(zip.getPath("assets"))) {
            for (var fx : files.filter(f -> f.toString().endsWith(".fx") && Files.isRegularFile(f)).toList()) {
                try (var in = Files.newInputStream(fx)) {
                    tags.add(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
                }
            }
        }
        var used = new HashSet<String>();
        while (!tags.isEmpty()) {
            references(tags.poll(), reference -> {
                if (!reference.startsWith(MATERIALS) || !reference.endsWith(")")) return null;
                var name = reference.substring(MATERIALS.length(), reference.length() - 1);
                var entry = dir.resolve(name);
                if (used.add(name) && Files.isRegularFile(entry)) {
                    try (var in = Files.newInputStream(entry)) {
                        tags.add(NbtIo.read(new DataInputStream(in)));
                    }
                }
                return null;
            });
        }
        try (var files = Files.list(dir)) {
            for (var file : files.toList()) {
                if (!used.contains(file.getFileName().toString())) Files.delete(file);
            }
        }
    }
}
