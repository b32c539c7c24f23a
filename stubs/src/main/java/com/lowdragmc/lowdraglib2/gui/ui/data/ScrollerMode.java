// Stand-in for the maker library's scroller modes.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollerMode {
    VERTICAL, HORIZONTAL, BOTH
}
