package com.lowdragmc.photon.client.gameobject.emitter.data.shape;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.photon.client.gameobject.emitter.data.model.ModelSource;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;
import org.jetbrains.annotations.Nullable;

/**
 * The model a particle renderer draws each particle as, from its source; saved as the source's fields and its
 * {@code type}.
 */
public class MeshData implements IConfigurable, INBTSerializable<CompoundTag> {
    @Nullable
    private ModelSource source;

    public MeshData() {
    }

    public MeshData(ModelSource source) {
        this.source = source;
    }

    /** The triangles to draw; empty without a source. */
    public ModelSource.Mesh mesh() {
        return source == null ? ModelSource.Mesh.EMPTY : source.mesh();
    }

    @Override
    public void buildConfigurator(ConfiguratorGroup father) {
        if (source != null) source.buildConfigurator(father);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        if (source == null) return new CompoundTag();
        var tag = source.serializeNBT(provider);
        tag.putString("type", source.type());
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        source = ModelSource.of(tag.getStringOr("type", ""));
        if (source != null) source.deserializeNBT(provider, tag);
    }
}
