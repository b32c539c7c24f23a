// Stand-in for the maker library's drawing helpers: drawing goes to the renderer stand-in, which draws nothing.
package com.lowdragmc.lowdraglib2.gui.util;

import net.minecraft.client.gui.GuiGraphics;

public class DrawerHelper {
    public static void drawSolidRect(GuiGraphics graphics, float x, float y, float width, float height, int argb) {
        graphics.fill(x, y, width, height, argb);
    }
}
