package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.ISceneObject;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonRegistries;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.fx.PreloadContext;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * An object of an effect: it lives in a scene under a transform, is saved as a {@code {type, data}}
 * wrapper and is ticked by its runtime; the editor's inspector shows its rows.
 */
public interface IFXObject extends ISceneObject, IConfigurable {
    String getName();

    void setName(String name);

    boolean isEnabled();

    /** Whether the object has not been ended (removed) since it last started. */
    boolean isAlive();

    /** Enabled, active by itself and by the timeline, and under an active parent. */
    boolean isActive();

    boolean isVisible();

    /** The effective time scale, parents included. */
    float timeScale();

    void setSelfVisible(boolean visible);

    void setEffect(IEffectExecutor effect);

    void setLevel(Level level);

    /** Restarts the object's simulation. */
    void reset();

    @Nullable
    Level getLevel();

    /** {@code {type, data}}, or null when the object has no registered type. */
    @Nullable
    CompoundTag serializeWrapper();

    IFXObject copy(boolean deepCopy);

    /** Moves the object to a world position. */
    void updatePos(org.joml.Vector3f position);

    /** Warms what the object needs to play (textures, nested effects) through the context; nothing by default. */
    default void preload(PreloadContext context) {}

    /** The object a wrapper describes; null for an unknown type. */
    @Nullable
    static IFXObject deserializeWrapper(CompoundTag tag) {
        String type = tag.getStringOr("type", "");
        FXObjectType objectType = PhotonRegistries.FX_OBJECTS.get(type.startsWith(Photon.MOD_ID + ":") ? type.substring(Photon.MOD_ID.length() + 1) : type);
        if (objectType == null) return null;
        IFXObject object = objectType.create();
        if (object instanceof FXObject fxObject) fxObject.deserializeNBT(Platform.getFrozenRegistry(), tag.getCompoundOrEmpty("data"));
        return object;
    }
}
