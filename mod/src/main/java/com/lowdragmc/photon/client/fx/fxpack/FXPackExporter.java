package com.lowdragmc.photon.client.fx.fxpack;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Writes effects into fx packs, each with the sources its FX instances place, so that the pack plays on its own.
 */
public final class FXPackExporter {
    private FXPackExporter() {}

    /** What an export wrote: the effect's id, how many effect files, and what could not be carried. */
    public record Result(List<String> warnings, Identifier fxId, int fileCount) {}

    /** The id of effect {@code fxName} in pack {@code packName}; fails on characters an id cannot hold. */
    public static Identifier fxId(String packName, String fxName) {
        return Identifier.fromNamespaceAndPath(packName, fxName);
    }

    /**
     * Adds the effect to the pack (created when missing) as {@code <packName>:<fxName>}, replacing an earlier one of
     * that id. The sources it places go in under their own ids; a source that cannot be read is a warning.
     */
    public static Result exportInto(File pack, String packName, String fxName, FX fx, HolderLookup.Provider provider) throws IOException {
        var id = fxId(packName, fxName);
        var parent = pack.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        var warnings = new ArrayList<String>();
        var seen = new HashSet<Identifier>();
        int[] files = {0};
        FXPacks.edit(pack, true, zip -> {
            var root = fx.serializeNBT(provider);
            write(zip, id, root);
            files[0]++;
            seen.add(id);
            var queue = new ArrayDeque<>(InstanceBaker.directSources(root.getCompoundOrEmpty("fxData")));
            while (!queue.isEmpty()) {
                var source = queue.poll();
                if (!seen.add(source)) continue;
                var tag = FXHelper.readTag(source);
                if (tag != null) {
                    write(zip, source, tag);
                    files[0]++;
                } else if ((tag = read(zip, source)) == null) {
                    warnings.add(source + " is placed but could not be read; it is not in the pack");
                    continue;
                }
                queue.addAll(InstanceBaker.directSources(tag.getCompoundOrEmpty("fxData")));
            }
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
}
