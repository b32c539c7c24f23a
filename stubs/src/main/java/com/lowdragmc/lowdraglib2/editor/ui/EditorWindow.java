// Stand-in for the maker library's editor window: the element that holds the editor of a window id, a new one each
// time the window opens.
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

    /**
     * A window of this id with a new editor (its default layout and views, no project): the window opened before under
     * the id is taken down, its project closed, so nothing one opening did to its editor carries over to the next.
     */
    public static EditorWindow open(String windowId, Supplier<? extends Editor> factory) {
        var old = WINDOWS.get(windowId);
        if (old != null) {
            if (old.getParent() != null) old.getParent().removeChild(old);
            old.editor.closeCurrentProject(false, null);
        }
        var window = new EditorWindow(windowId, factory.get());
        WINDOWS.put(windowId, window);
        return window;
    }
}
