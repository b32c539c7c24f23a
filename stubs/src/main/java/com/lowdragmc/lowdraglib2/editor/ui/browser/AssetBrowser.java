// Stand-in for the maker library's asset browser: the folders and project files of a folder under the editor's
// workspace, one row each; a double click opens a folder or the file (through its project type), a right click on
// a file opens the menu its project type fills; a file can be dragged (the drag carries the File). The rows follow
// the folder as files come and go.
package com.lowdragmc.lowdraglib2.editor.ui.browser;

import com.lowdragmc.lowdraglib2.editor.project.ProjectType;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class AssetBrowser extends ScrollerView {
    private final Editor editor;
    private final File root;
    private final Supplier<List<ProjectType>> types;
    private File currentDirectory;
    /** The shown row of each listed file, in order. */
    private final Map<File, UIElement> entryUIs = new LinkedHashMap<>();

    public AssetBrowser(Editor editor, File root, Supplier<List<ProjectType>> types) {
        this.editor = editor;
        this.root = root;
        this.types = types;
        this.currentDirectory = root;
        addClass("__asset_browser__");
        addEventListener("tick", e -> { if (!listing().equals(List.copyOf(entryUIs.keySet()))) refresh(); });
        refresh();
    }

    public File getCurrentDirectory() { return currentDirectory; }

    public void openDirectory(File directory) {
        currentDirectory = directory;
        refresh();
    }

    @Nullable
    private ProjectType typeOf(File file) {
        for (var type : types.get()) if (file.getName().endsWith(type.getSuffix())) return type;
        return null;
    }

    /** The folders, then the files of a project type, of the current folder, by name. */
    private List<File> listing() {
        File[] files = currentDirectory.listFiles(file -> file.isDirectory() || typeOf(file) != null);
        if (files == null) return List.of();
        Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        return new ArrayList<>(Arrays.asList(files));
    }

    public void refresh() {
        clearAllScrollViewChildren();
        entryUIs.clear();
        var parent = currentDirectory.getParentFile();
        if (parent != null && !currentDirectory.getAbsoluteFile().equals(root.getAbsoluteFile())) {
            addScrollViewChild(new Label().setText("..", false).addClass("__asset_entry__")
                    .addEventListener("doubleClick", e -> { e.stopPropagation(); openDirectory(parent); }));
        }
        for (var file : listing()) {
            var entry = new Label().setText(file.getName() + (file.isDirectory() ? "/" : ""), false).addClass("__asset_entry__");
            entry.addEventListener("doubleClick", e -> {
                if (e.button != 0) return;
                e.stopPropagation();
                if (file.isDirectory()) { openDirectory(file); return; }
                var type = typeOf(file);
                if (type != null) type.openProject(editor, file);
            });
            entry.addEventListener("mouseDown", e -> {
                if (file.isDirectory()) return;
                if (e.button == 0) {
                    e.stopPropagation();
                    entry.startDrag(file, null);
                    return;
                }
                if (e.button != 1) return;
                e.stopPropagation();
                var type = typeOf(file);
                if (type == null) return;
                var menu = TreeBuilder.Menu.start();
                type.appendFileMenu(editor, file, menu);
                editor.openMenu(e.x, e.y, menu);
            });
            entryUIs.put(file, entry);
            addScrollViewChild(entry);
        }
    }
}
