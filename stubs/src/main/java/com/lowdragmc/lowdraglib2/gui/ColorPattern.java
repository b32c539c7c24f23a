// Stand-in for the maker library's colour palette: named ARGB colours and textures made from them.
package com.lowdragmc.lowdraglib2.gui;

import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

public enum ColorPattern {
    WHITE(0xFFFFFFFF),
    BRIGHT_CYAN(0xFF00FFFF),
    GREEN(0xFF00FF00);

    public final int color;

    ColorPattern(int color) {
        this.color = color;
    }

    /** A texture of this colour (the border width is not modelled: nothing is drawn by the stand-ins). */
    public IGuiTexture borderTexture(int width) {
        return new ColorRectTexture(color);
    }
}
