// Stand-in for the maker library's element reference: an element a query found, with the name it was found by.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public record ElementRef(UIElement element, String name) {
    /** The element as the given type; a require when it is not one. */
    public <T> T as(Class<T> type) {
        if (!type.isInstance(element)) {
            throw new TestContext.RequireFailed(name + " is a " + type.getSimpleName() + " (it is a " + element.getClass().getSimpleName() + ")");
        }
        return type.cast(element);
    }

    /** The text the element shows, or "". */
    public String text() {
        String text = element.getShownText();
        return text == null ? "" : text;
    }

    @Override
    public String toString() { return name + " " + element; }
}
