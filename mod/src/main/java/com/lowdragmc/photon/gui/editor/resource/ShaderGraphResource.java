package com.lowdragmc.photon.gui.editor.resource;

import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shader graphs kept as library files: uncompressed NBT {@code {type: "shader_graph", data: <graph>}}, found as
 * library materials are.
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

    /** The graph a library file holds, read as {@link MaterialResource#open} reads a library file. */
    public CompoundTag readGraph(FilePath path) throws IOException {
        try (InputStream in = MaterialResource.open(path)) {
            return NbtIo.read(new DataInputStream(in)).getCompoundOrEmpty("data");
        }
    }
}
