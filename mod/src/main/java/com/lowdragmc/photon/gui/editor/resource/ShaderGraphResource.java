package com.lowdragmc.photon.gui.editor.resource;

import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Shader graphs kept as library files: uncompressed NBT {@code {type: "shader_graph", data: <graph>}}. A file under
 * {@code assets/<namespace>/} is read from the packs, any other from the library folder.
 */
public final class ShaderGraphResource {
    public static final ShaderGraphResource INSTANCE = new ShaderGraphResource();

    private ShaderGraphResource() {}

    /** The resource type's name, the {@code type} of its library files. */
    public String getName() {
        return "shader_graph";
    }

    /** The suffix of its library files. */
    public String getFileExtension() {
        return ".sg";
    }

    /** A graph as a library file's {@code data}. */
    public Tag serializeGraph(CompoundTag graph) {
        return graph.copy();
    }

    /** The graph a library file holds: from the packs when they have it, else from the library folder. */
    public CompoundTag readGraph(FilePath path) throws IOException {
        var resource = path.location == null ? null : Minecraft.getInstance().getResourceManager().getResource(path.location).orElse(null);
        try (InputStream in = resource != null ? resource.open() : Files.newInputStream(path.getFile().toPath())) {
            return NbtIo.read(new DataInputStream(in)).getCompoundOrEmpty("data");
        }
    }
}
