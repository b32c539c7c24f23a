// Stand-in for the maker library's editor appearance settings: whether an editor opens in its own OS window, and
// that window's last bounds; one set per editor, kept while the game runs.
package com.lowdragmc.lowdraglib2.editor.settings;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.ui.window.WindowBounds;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

public class AppearanceSettings {
    private static final Map<Editor, AppearanceSettings> SETTINGS = new WeakHashMap<>();
    private boolean preferOsWindow;
    @Nullable
    private WindowBounds editorWindowBounds;

    public static Optional<AppearanceSettings> of(Editor editor) {
        return Optional.of(SETTINGS.computeIfAbsent(editor, e -> new AppearanceSettings()));
    }

    public boolean isPreferOsWindow() { return preferOsWindow; }

    public void setPreferOsWindow(boolean preferOsWindow) { this.preferOsWindow = preferOsWindow; }

    @Nullable
    public WindowBounds getEditorWindowBounds() { return editorWindowBounds; }

    public void setEditorWindowBounds(WindowBounds bounds) { this.editorWindowBounds = bounds; }
}
