// Stand-in for the maker library's editor window: the element that holds one editor per window id.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class EditorWindow extends UIElement {
    private static final Map<String, EditorWindow> WINDOWS = new HashMap<>();
    public final String windowId;
    public final Editor editor;

    private EditorWindow(String windowId, Editor editor) {
        this.windowId = windowId;
        this.editor = editor;
        addClass("__editor_window__");
        layout(layout -> layout.widthPercent(100).heightPercent(100));
        addChild(editor);
    }

    /** The window of this id, made with its editor on first use. */
    public static EditorWindow open(String windowId, Supplier<? extends Editor> factory) {
        var window = WINDOWS.computeIfAbsent(windowId, id -> new EditorWindow(id, factory.get()));
        if (window.getParent() != null) window.getParent().removeChild(window);
        return window;
    }
}
