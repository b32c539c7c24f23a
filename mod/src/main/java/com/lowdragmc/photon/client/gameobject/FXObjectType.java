package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.photon.PhotonRegistries;

import java.util.List;

/**
 * A kind of FX object, registered by name in {@link PhotonRegistries#FX_OBJECTS}.
 */
public abstract class FXObjectType {
    public abstract IFXObject create();

    public abstract IGuiTexture icon();

    /** Runtime values of this kind that can be bound by name. */
    public List<RuntimeBinding> runtimeBindings() {
        return List.of();
    }

    /** The registry name. */
    public String name() {
        return PhotonRegistries.FX_OBJECTS.getKey(this);
    }
}
