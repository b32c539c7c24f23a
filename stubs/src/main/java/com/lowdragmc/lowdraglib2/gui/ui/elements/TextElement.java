// Stand-in for the maker library's text element: a component shown in one line (6 GUI pixels a character, 10 high).
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class TextElement extends UIElement {
    public static final float CHAR_WIDTH = 6, LINE_HEIGHT = 10;
    private final TextStyle textStyle = new TextStyle();
    private Component text = Component.empty();

    public <T extends TextElement> T textStyle(Consumer<TextStyle> settings) {
        settings.accept(textStyle);
        return self();
    }

    public TextStyle getTextStyle() { return textStyle; }

    public <T extends TextElement> T setText(Component text) {
        this.text = text;
        return self();
    }

    public Component getText() { return text; }

    @Override
    public String getShownText() { return text.getString(); }

    @Override
    protected float[] measureContent() {
        // Each character counts a fixed 6 units and text never wraps, where the library measures
        // the game font's varying glyph widths and can wrap.
        return new float[]{textStyle.adaptiveWidth() ? text.getString().length() * CHAR_WIDTH : 0,
                textStyle.adaptiveHeight() ? LINE_HEIGHT : 0};
    }
}
