package com.lowdragmc.photon.client.gameobject.emitter.data.model;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.photon.Photon;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where a particle model comes from: a file of the resource packs (or of the library's assets folder), read once
 * into triangles.
 */
public abstract class ModelSource implements IConfigurable, IPersistedSerializable {
    /**
     * The triangles of a model: three vertices each, {@code x y z} per vertex and {@code u v} per vertex; an animated
     * one's {@code poses} (the positions of each frame, evenly over its {@code length} in seconds), played from a phase
     * of each particle's own when {@code phased}.
     */
    public record Mesh(float[] positions, float[] uvs, float[][] poses, float length, boolean phased) {
        public static final Mesh EMPTY = new Mesh(new float[0], new float[0]);

        public Mesh(float[] positions, float[] uvs) {
            this(positions, uvs, new float[0][], 0, false);
        }

        /** The positions {@code seconds} into the animation, looping, offset by {@code phase} (0 to 1) of it. */
        public float[] pose(float seconds, float phase) {
            if (poses.length == 0 || length <= 0) return positions;
            float at = seconds / length + phase;
            return poses[Math.floorMod((int) Math.floor(at * poses.length), poses.length)];
        }

        public int vertices() {
            return positions.length / 3;
        }
    }

    @Configurable(name = "ModelSource.model")
    protected Identifier model;
    @Nullable
    private transient Mesh mesh;

    protected ModelSource(Identifier model) {
        this.model = model;
    }

    /** The saved type of the source. */
    public abstract String type();

    /** Reads the file's triangles. */
    protected abstract Mesh read(InputStream in) throws IOException;

    /** The model's triangles, read on first use; empty when the file cannot be read. */
    public synchronized Mesh mesh() {
        if (mesh != null) return mesh;
        mesh = Mesh.EMPTY;
        var mc = Minecraft.getInstance();
        var resource = mc == null ? null : mc.getResourceManager().getResource(model).orElse(null);
        var file = new File(LDLib2.getAssetsDir(), model.getNamespace() + "/" + model.getPath());
        try (InputStream in = resource != null ? resource.open() : file.isFile() ? new FileInputStream(file) : null) {
            if (in == null) Photon.LOGGER.warn("Model {} not found", model);
            else mesh = read(in);
        } catch (IOException | RuntimeException e) {
            Photon.LOGGER.error("Failed to read model {}", model, e);
        }
        return mesh;
    }

    /** A source of the saved type; null for an unknown one. */
    @Nullable
    public static ModelSource of(String type) {
        return switch (type) {
            case "obj" -> new ObjModelSource(null);
            case "gltf" -> new AnimatedGltfModelSource(null);
            default -> null;
        };
    }
}
