// Stand-in for the maker library's element bounds: where an element is, in the window's GUI coordinates.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public record ElementBounds(float x, float y, float width, float height) {
    public static ElementBounds of(UIElement element) {
        var ui = element.getModularUI();
        if (ui != null) ui.layout();
        return new ElementBounds(element.getPositionX(), element.getPositionY(), element.getSizeWidth(), element.getSizeHeight());
    }

    public float centerX() { return x + width / 2f; }

    public float centerY() { return y + height / 2f; }
}
