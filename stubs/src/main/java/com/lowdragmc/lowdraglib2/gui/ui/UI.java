// Stand-in for the maker library's UI description: the root element of a modular UI.
package com.lowdragmc.lowdraglib2.gui.ui;

public class UI {
    public final UIElement root;

    private UI(UIElement root) { this.root = root; }

    public static UI of(UIElement root) { return new UI(root); }
}
