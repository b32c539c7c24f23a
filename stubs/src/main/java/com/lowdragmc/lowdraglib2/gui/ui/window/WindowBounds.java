// Stand-in for the maker library's window bounds: where an OS window stands on the desktop, and its size.
package com.lowdragmc.lowdraglib2.gui.ui.window;

public record WindowBounds(int x, int y, int width, int height) {}
