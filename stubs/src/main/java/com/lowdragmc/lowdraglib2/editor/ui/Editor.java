// Stand-in for the maker library's editor: a menu bar (File, Edit) over three columns of views, the project it has
// open (new, open, save, save as, close; uncompressed NBT files), the history and the inspector; Ctrl+Z undoes,
// Ctrl+Y redoes, Ctrl+S saves.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.ProjectType;
import com.lowdragmc.lowdraglib2.editor.ui.menu.MenuTab;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import dev.vfyjxf.taffy.style.FlexDirection;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public class Editor extends UIElement {
    public static final int KEY_S = 83, KEY_Y = 89, KEY_Z = 90;

    public final MenuTab fileMenu;
    public final MenuTab editMenu;
    public final HistoryView historyView = new HistoryView();
    public final InspectorView inspectorView = new InspectorView(historyView);
    protected final UIElement menuBar = new UIElement();
    protected final UIElement leftColumn = new UIElement(), centerColumn = new UIElement(), rightColumn = new UIElement();
    private final UIElement body = new UIElement();
    private final Label status = new Label();
    @Nullable
    private IProject currentProject;
    @Nullable
    private File currentProjectFile;
    private int savedAt;

    public Editor() {
        addClass("__editor__");
        fileMenu = new MenuTab("ldlib.gui.editor.menu.file", this::buildFileMenu);
        editMenu = new MenuTab("ldlib.gui.editor.menu.edit", menu -> menu
                .leaf("ldlib.gui.editor.menu.undo", historyView::undo)
                .leaf("ldlib.gui.editor.menu.redo", historyView::redo));
        status.addClass("__editor_status__").layout(layout -> layout.flex(1).marginLeft(8));
        menuBar.setId("editor.menu").layout(layout -> layout.flexDirection(FlexDirection.ROW).height(12));
        menuBar.addChildren(fileMenu, editMenu, status);
        body.layout(layout -> layout.flexDirection(FlexDirection.ROW).flex(1).gapAll(2));
        leftColumn.layout(layout -> layout.widthPercent(22).gapAll(2));
        centerColumn.layout(layout -> layout.flex(1).gapAll(2));
        rightColumn.layout(layout -> layout.widthPercent(26).gapAll(2));
        inspectorView.layout(layout -> layout.flex(2));
        historyView.layout(layout -> layout.flex(1));
        rightColumn.addChildren(inspectorView, historyView);
        body.addChildren(leftColumn, centerColumn, rightColumn);
        addChildren(menuBar, body);
        layout(layout -> layout.widthPercent(100).heightPercent(100));
        historyView.setOnChange(this::refreshStatus);
        refreshStatus();
        addEventListener("keyDown", e -> {
            if (!e.isCtrlDown()) return;
            boolean done = switch (e.keyCode) {
                case KEY_Z -> e.isShiftDown() ? historyView.redo() : historyView.undo();
                case KEY_Y -> historyView.redo();
                case KEY_S -> { saveProject(); yield true; }
                default -> false;
            };
            if (done) e.stopPropagation();
        });
    }

    /** The kinds of project this editor opens; the first is the one "New" makes. */
    protected List<ProjectType> projectTypes() { return List.of(); }

    /** Where the project dialogs start. */
    protected File workspace() { return LDLib2.getAssetsDir(); }

    private void buildFileMenu(TreeBuilder.Menu menu) {
        var types = projectTypes();
        if (!types.isEmpty()) menu.leaf("ldlib.gui.editor.menu.new", () -> loadProject(types.getFirst().newEmptyProject(), null));
        menu.leaf("ldlib.gui.editor.menu.open", () -> Dialog.showFileDialog("ldlib.gui.editor.menu.open", workspace(), true,
                file -> file.isDirectory() || typeOf(file) != null, file -> {
                    var type = typeOf(file);
                    if (type != null) type.openProject(this, file);
                }).show(this));
        if (currentProject != null) {
            menu.leaf("ldlib.gui.editor.menu.save", this::saveProject);
            menu.leaf("ldlib.gui.editor.menu.save_as", this::saveProjectAs);
            menu.leaf("ldlib.gui.editor.menu.close", () -> closeCurrentProject(false, null));
        }
        appendFileMenu(menu);
    }

    /** More File menu entries of a subclass; none by default. */
    protected void appendFileMenu(TreeBuilder.Menu menu) {}

    @Nullable
    private ProjectType typeOf(File file) {
        for (var type : projectTypes()) if (file.getName().endsWith(type.getSuffix())) return type;
        return null;
    }

    @Nullable
    public IProject getCurrentProject() { return currentProject; }

    @Nullable
    public File getCurrentProjectFile() { return currentProjectFile; }

    public boolean isCurrentProjectDirty() { return currentProject != null && historyView.size() != savedAt; }

    /** Closes the open project (saving it first if asked) and opens this one. */
    public void loadProject(IProject project, @Nullable File file) {
        if (currentProject != null) closeCurrentProject(false, null);
        currentProject = project;
        currentProjectFile = file;
        historyView.clear();
        savedAt = 0;
        onProjectLoaded(project);
        refreshStatus();
    }

    public void closeCurrentProject(boolean save, @Nullable Consumer<Boolean> callback) {
        if (currentProject == null) {
            if (callback != null) callback.accept(true);
            return;
        }
        if (save) saveProject();
        var project = currentProject;
        currentProject = null;
        currentProjectFile = null;
        inspectorView.clear();
        historyView.clear();
        onProjectClosed(project);
        refreshStatus();
        if (callback != null) callback.accept(true);
    }

    protected void onProjectLoaded(IProject project) {}

    protected void onProjectClosed(IProject project) {}

    /** Saves to the project's file, asking for one first when it has none. */
    public void saveProject() {
        if (currentProject == null) return;
        if (currentProjectFile == null) saveProjectAs();
        else saveTo(currentProjectFile);
    }

    public void saveProjectAs() {
        if (currentProject == null) return;
        var type = currentProject.getProjectType();
        Dialog.showFileDialog("ldlib.gui.editor.menu.save_as", workspace(), false, Dialog.suffixFilter(type.getSuffix()), file ->
                saveTo(file.getName().endsWith(type.getSuffix()) ? file : new File(file.getPath() + type.getSuffix()))).show(this);
    }

    private void saveTo(File file) {
        if (currentProject == null) return;
        try {
            currentProject.getProjectType().saveProjectToFile(currentProject, file);
            currentProjectFile = file;
            savedAt = historyView.size();
            refreshStatus();
            LDLib2.LOGGER.info("Saved project {}", file);
        } catch (IOException e) {
            showError(e);
        }
    }

    public void showError(Exception error) {
        LDLib2.LOGGER.warn("Editor error", error);
        Dialog.showCheckBox("ldlib.gui.editor.error", Component.literal(String.valueOf(error.getMessage())), ok -> {}).show(this);
    }

    public void openMenu(float x, float y, TreeBuilder.Menu menu) { Menu.open(this, x, y, menu); }

    /** Lays the views out by a split tree: each slot shows the active one of its views (the others are hidden tabs). */
    public void applyLayout(EditorLayout editorLayout) {
        var views = new java.util.HashMap<String, UIElement>();
        for (var slot : editorLayout.slots()) {
            for (String id : slot.viewIds()) selfAndAllChildren().filter(e -> id.equals(e.getId())).findFirst().ifPresent(view -> views.put(id, view));
        }
        for (UIElement view : views.values()) view.getParent().removeChild(view);
        var root = split(editorLayout.root(), "", editorLayout, views);
        body.clearAllChildren();
        body.addChild(root.layout(layout -> layout.flex(1)));
    }

    private UIElement split(SplittableWindow.LayoutConfig config, String path, EditorLayout editorLayout, java.util.Map<String, UIElement> views) {
        var node = new UIElement();
        if (config.id() != null) node.setId(config.id());
        if (config.a() != null && config.b() != null) {
            node.layout(layout -> layout.flexDirection(config.vertical() ? FlexDirection.COLUMN : FlexDirection.ROW).gapAll(2));
            UIElement a = split(config.a(), path + "f", editorLayout, views), b = split(config.b(), path + "s", editorLayout, views);
            a.layout(layout -> { if (config.vertical()) layout.heightPercent(config.percent()); else layout.widthPercent(config.percent()); });
            node.addChildren(a, b.layout(layout -> layout.flex(1)));
            return node;
        }
        for (var slot : editorLayout.slots()) {
            if (!slot.slotPath().equals(path)) continue;
            for (String id : slot.viewIds()) {
                var view = views.get(id);
                if (view == null) continue;
                view.setDisplay(id.equals(slot.activeId()));
                node.addChild(view.layout(layout -> layout.flex(1)));
            }
        }
        return node;
    }

    private void refreshStatus() {
        status.setText(currentProject == null ? Component.translatable("ldlib.gui.editor.no_project")
                : Component.literal((currentProjectFile == null ? "*new*" : currentProjectFile.getName()) + (isCurrentProjectDirty() ? " *" : "")));
    }
}
