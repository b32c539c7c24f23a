// Stand-in for the maker library's UI surface: what a modular UI is drawn on (here the game window) and at
// which GUI scale (pixels a GUI unit; a scenario run sets it from its options, screenshots are taken at it).
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

public class UISurface {
    private static final UISurface MAIN = new UISurface();
    private int guiScale = 1;

    /** The surface the UI is shown on. */
    public static UISurface of(ModularUI ui) { return MAIN; }

    /** The game window's surface. */
    public static UISurface main() { return MAIN; }

    public int guiScale() { return guiScale; }

    public void setGuiScale(int scale) { guiScale = Math.max(1, scale); }
}
