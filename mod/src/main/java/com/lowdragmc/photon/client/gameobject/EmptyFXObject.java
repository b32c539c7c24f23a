package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;

/**
 * An object with no behaviour of its own: a group node, and the root of every runtime.
 */
public class EmptyFXObject extends FXObject {
    @LDLRegisterClient(name = "empty", registry = "photon:fx_object")
    public static final FXObjectType TYPE = new FXObjectType() {
        @Override
        public IFXObject create() {
            return new EmptyFXObject();
        }

        @Override
        public IGuiTexture icon() {
            return IGuiTexture.EMPTY;
        }
    };

    @Override
    public FXObjectType getFXObjectType() {
        return TYPE;
    }
}
