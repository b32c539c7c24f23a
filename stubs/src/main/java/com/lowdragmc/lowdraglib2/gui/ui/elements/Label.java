// Stand-in for the maker library's label: a text element whose string text is a translation key unless told otherwise.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import net.minecraft.network.chat.Component;

public class Label extends TextElement {
    public Label setText(String key) { return setText(key, true); }

    public Label setText(String text, boolean translate) {
        setText(translate ? Component.translatable(text) : Component.literal(text));
        return this;
    }
}
