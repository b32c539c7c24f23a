// Stand-in for the maker library's splittable editor window: here only its layout description, a tree of splits.
package com.lowdragmc.lowdraglib2.editor.ui;

import org.jetbrains.annotations.Nullable;

public final class SplittableWindow {
    private SplittableWindow() {}

    /**
     * One node of a window's split tree: a slot (no halves) or a split into {@code a} and {@code b}, side by side
     * or, when {@code vertical}, one above the other, {@code percent} of it going to {@code a}.
     */
    public record LayoutConfig(@Nullable String id, boolean vertical, int percent, @Nullable LayoutConfig a, @Nullable LayoutConfig b) {}
}
