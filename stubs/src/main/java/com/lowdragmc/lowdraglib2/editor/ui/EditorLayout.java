// Stand-in for the maker library's editor layout: a split tree and which views sit in each of its slots.
package com.lowdragmc.lowdraglib2.editor.ui;

import java.util.List;

/**
 * A layout of the editor's views: the split tree, and per slot (its path from the root, {@code f} for the first
 * half and {@code s} for the second) the ids of the views it holds and the one shown.
 */
public record EditorLayout(SplittableWindow.LayoutConfig root, List<SlotEntry> slots) {
    public record SlotEntry(String slotPath, List<String> viewIds, String activeId) {}
}
