// Stand-in for the maker library's text style of a text element.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;

public class TextStyle {
    private boolean adaptiveWidth = true, adaptiveHeight = true;
    private TextWrap textWrap = TextWrap.NONE;
    private int textColor = 0xFFFFFFFF;

    public TextStyle adaptiveWidth(boolean adaptive) { adaptiveWidth = adaptive; return this; }
    public TextStyle adaptiveHeight(boolean adaptive) { adaptiveHeight = adaptive; return this; }
    public TextStyle textWrap(TextWrap wrap) { textWrap = wrap; return this; }
    public TextStyle textColor(int argb) { textColor = argb; return this; }

    public boolean adaptiveWidth() { return adaptiveWidth; }
    public boolean adaptiveHeight() { return adaptiveHeight; }
    public TextWrap textWrap() { return textWrap; }
    public int textColor() { return textColor; }
}
