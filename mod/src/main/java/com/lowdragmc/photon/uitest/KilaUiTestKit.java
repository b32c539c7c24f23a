package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

/**
 * Small helpers the ui scenarios share for moving about the editor's panels.
 */
public final class KilaUiTestKit {
    private KilaUiTestKit() {}

    /** Scrolls every scroller that holds the element so that the element is inside its view. */
    public static void scrollIntoView(UIElement element) {
        for (var at = element.getParent(); at != null; at = at.getParent()) {
            if (at instanceof ScrollerView scroller) scroller.scrollIntoView(element);
        }
    }
}
