package com.lowdragmc.photon.client.shadergraph.runtime;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaMaterial;
import com.lowdragmc.photon.gui.editor.resource.ShaderGraphResource;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compiles shader-graph files into the Kila material their graph describes, which draws with the Kila pipelines;
 * each file is read once, until it is invalidated.
 */
public final class ShaderGraphRuntime {
    private static final Map<FilePath, KilaMaterial> COMPILED = new ConcurrentHashMap<>();

    private ShaderGraphRuntime() {}

    /** The compiled graph of a file; null when the file cannot be read (tried again on the next call). */
    @Nullable
    public static KilaMaterial compiled(FilePath graph) {
        return COMPILED.computeIfAbsent(graph, path -> {
            try {
                var material = new KilaMaterial();
                material.deserializeNBT(Platform.getFrozenRegistry(), ShaderGraphResource.INSTANCE.readGraph(path));
                return material;
            } catch (IOException e) {
                Photon.LOGGER.warn("Cannot read shader graph {}: {}", path.getPathWithType(), e.toString());
                return null;
            }
        });
    }

    /** Drops the compiled graph of a file, so that it is read again. */
    public static void invalidate(FilePath graph) {
        COMPILED.remove(graph);
    }
}
