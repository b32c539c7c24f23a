package com.lowdragmc.photon.gui.editor.view;

/**
 * The editor's object hierarchy, as far as the inspector rows read it.
 */
public class FXHierarchyView {
    /** A hierarchy node being dragged onto another row. */
    public record DraggingNode(FXObjectTreeNode draggedNode) {}
}
