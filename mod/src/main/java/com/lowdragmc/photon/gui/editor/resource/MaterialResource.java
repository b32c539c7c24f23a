package com.lowdragmc.photon.gui.editor.resource;

import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.editor.resource.IResourcePath;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.core.HolderLookup;
import org.jetbrains.annotations.Nullable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Materials kept as library files: uncompressed NBT {@code {type: "material", data: <material>}}, read from the
 * library folder; a path under {@code assets/<namespace>/} that is not there is read from the packs.
 */
public final class MaterialResource {
    public static final MaterialResource INSTANCE = new MaterialResource();

    private final Instance instance = new Instance();

    private MaterialResource() {}

    public Instance getResourceInstance() {
        return instance;
    }

    /** The resource type's name, the {@code type} of its library files. */
    public String getName() {
        return "material";
    }

    /** The suffix of its library files. */
    public String getFileExtension() {
        return ".nbt";
    }

    /** The bytes of a library file: the file in the library folder, or else the resource its path names. */
    public static InputStream open(FilePath path) throws IOException {
        var file = path.getFile();
        return file.isFile() || path.location == null ? Files.newInputStream(file.toPath())
                : Minecraft.getInstance().getResourceManager().open(path.location);
    }

    /** A material as a library file's {@code data}: {@code {type, data}}. */
    public Tag serializeResource(IMaterial material, HolderLookup.Provider provider) {
        return IMaterial.write(material);
    }

    /** The materials by path. */
    public static final class Instance {
        private Instance() {}

        /** The material a path names; null when there is none (builtin materials are none here). */
        @Nullable
        public IMaterial getResource(IResourcePath path) {
            if (!(path instanceof FilePath file)) return null;
            try (InputStream in = open(file)) {
                var tag = NbtIo.read(new DataInputStream(in));
                return IMaterial.read(tag.getCompoundOrEmpty("data"));
            } catch (IOException e) {
                Photon.LOGGER.warn("Cannot read material {}: {}", path.getPathWithType(), e.toString());
                return null;
            }
        }
    }
}
