// Stand-in for the maker library's UI event listener.
package com.lowdragmc.lowdraglib2.gui.ui.event;

@FunctionalInterface
public interface UIEventListener {
    void onEvent(UIEvent event);
}
