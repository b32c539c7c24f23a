// Stand-in for the maker library's UI event: pointer, key, text, drag and tick events that bubble to the parents.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import org.jetbrains.annotations.Nullable;

public class UIEvent {
    public static final int MOD_SHIFT = 1, MOD_CONTROL = 2, MOD_ALT = 4;

    public final String type;
    public final UIElement target;
    /** Pointer button: 0 left, 1 right. */
    public int button;
    /** Pointer position in window GUI coordinates. */
    public float x, y;
    public double deltaY;
    /** What a custom event carries (a changed row, for "configuratorChanged"). */
    @Nullable
    public Object data;
    public int keyCode, modifiers;
    public char codePoint;
    /** The object being dragged, for drag events. */
    @Nullable
    public Object dragObject;
    private boolean propagationStopped;

    public UIEvent(String type, UIElement target) {
        this.type = type;
        this.target = target;
    }

    public void stopPropagation() { propagationStopped = true; }

    public boolean isPropagationStopped() { return propagationStopped; }

    public boolean isCtrlDown() { return (modifiers & MOD_CONTROL) != 0; }

    public boolean isShiftDown() { return (modifiers & MOD_SHIFT) != 0; }
}
