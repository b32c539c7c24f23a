package com.lowdragmc.photon.gui.editor.view;

import com.lowdragmc.photon.client.gameobject.IFXObject;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the editor's object hierarchy: the object it shows; its children are the nodes of the object's
 * child objects, in transform order.
 */
public class FXObjectTreeNode {
    public final IFXObject key;
    @Nullable
    private final FXHierarchyView view;

    public FXObjectTreeNode(IFXObject key) {
        this(key, null);
    }

    FXObjectTreeNode(IFXObject key, @Nullable FXHierarchyView view) {
        this.key = key;
        this.view = view;
    }

    public IFXObject getKey() {
        return key;
    }

    public List<FXObjectTreeNode> getChildren() {
        var children = new ArrayList<FXObjectTreeNode>();
        if (view == null) return children;
        for (var child : key.transform().children()) {
            if (child.sceneObject() instanceof IFXObject object) children.add(view.nodeOf(object));
        }
        return children;
    }
}
