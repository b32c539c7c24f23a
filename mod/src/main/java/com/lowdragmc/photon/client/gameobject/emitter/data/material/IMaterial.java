package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonRegistries;
import com.lowdragmc.photon.client.fx.PreloadContext;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.mojang.blaze3d.PrimitiveTopology;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import org.jetbrains.annotations.Nullable;

/**
 * What a renderer's particles are drawn with. Materials are registered in {@code photon:material} by class and
 * saved as {@code {type, data}}.
 */
public interface IMaterial {
    /** Draws nothing: the stand-in for a material that cannot be found. */
    IMaterial MISSING = new IMaterial() {
        @Nullable
        @Override
        public RenderType getRenderType(MaterialSetting setting, PrimitiveTopology mode) {
            return null;
        }

        @Nullable
        @Override
        public RenderType getPreviewRenderType(MaterialSetting setting, PrimitiveTopology mode) {
            return null;
        }

        @Override
        public IMaterial copy() {
            return this;
        }
    };

    /** The render type of a material slot's state for the topology; null draws nothing. */
    @Nullable
    RenderType getRenderType(MaterialSetting setting, PrimitiveTopology mode);

    /** The same for a GUI preview: no culling and no depth. */
    @Nullable
    RenderType getPreviewRenderType(MaterialSetting setting, PrimitiveTopology mode);

    /** Warms what drawing needs (textures, pipelines). */
    default void preload(PreloadContext context) {}

    default IGuiTexture preview() {
        return IGuiTexture.EMPTY;
    }

    default IGuiTexture previewLive() {
        return preview();
    }

    /** The per-particle data channels the material reads, as bits. */
    default long getUsedChannelMask() {
        return 0;
    }

    /** Whether it reads the particles' custom data. */
    default boolean usesCustomData() {
        return false;
    }

    /** The custom data channels it needs. */
    default int[] requiredCustomChannels() {
        return new int[0];
    }

    @Nullable
    default MaterialRenderState getPreferredRenderState() {
        return null;
    }

    IMaterial copy();

    /** {@code {type, data}}; the missing material saves as an empty compound. */
    static Tag write(IMaterial material) {
        var tag = new CompoundTag();
        var type = PhotonRegistries.MATERIALS.getKey(material.getClass());
        if (type == null) return tag;
        tag.putString("type", type);
        tag.put("data", PersistedParser.serializeNBT(material, Platform.getFrozenRegistry()));
        return tag;
    }

    /** The material a tag describes; the missing material for an unknown type. */
    static IMaterial read(Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return MISSING;
        var type = PhotonRegistries.MATERIALS.get(compound.getStringOr("type", ""));
        if (type == null) return MISSING;
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            var material = (IMaterial) constructor.newInstance();
            PersistedParser.deserializeNBT(compound.getCompoundOrEmpty("data"), material, Platform.getFrozenRegistry());
            return material;
        } catch (ReflectiveOperationException e) {
            Photon.LOGGER.error("Cannot create material {}", type.getName(), e);
            return MISSING;
        }
    }
}
