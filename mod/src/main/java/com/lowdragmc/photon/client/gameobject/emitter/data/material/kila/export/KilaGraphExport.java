package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.export;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.MaterialRenderState;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaMaterial;
import net.minecraft.nbt.CompoundTag;
import org.jetbrains.annotations.Nullable;

/**
 * Exports a Kila material as a shader graph: its look (textures, colour, distortion, light and fog) as data the
 * shader-graph runtime compiles into the same Kila pipelines.
 */
public final class KilaGraphExport {
    private KilaGraphExport() {}

    /** The graph, and the render state the material would rather be drawn with (null: none of its own). */
    public record Result(CompoundTag graph, @Nullable MaterialRenderState renderState) {}

    public static Result export(KilaMaterial material) {
        return new Result(material.serializeNBT(Platform.getFrozenRegistry()), material.getPreferredRenderState());
    }
}
