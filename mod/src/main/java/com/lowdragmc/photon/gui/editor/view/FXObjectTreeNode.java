package com.lowdragmc.photon.gui.editor.view;

import com.lowdragmc.photon.client.gameobject.IFXObject;

/**
 * A node of the editor's object hierarchy: the object it shows.
 */
public class FXObjectTreeNode {
    public final IFXObject key;

    public FXObjectTreeNode(IFXObject key) {
        this.key = key;
    }

    public IFXObject getKey() {
        return key;
    }
}
