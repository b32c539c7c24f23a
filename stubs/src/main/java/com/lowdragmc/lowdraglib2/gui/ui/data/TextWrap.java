// Stand-in for the maker library's text wrapping modes.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum TextWrap {
    NONE, WRAP, HOVER_ROLL
}
