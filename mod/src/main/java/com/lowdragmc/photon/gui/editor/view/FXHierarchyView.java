package com.lowdragmc.photon.gui.editor.view;

import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.editor.ClipboardManager;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.math.Transform;
import com.lowdragmc.photon.PhotonRegistries;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXFileActions;
import com.lowdragmc.photon.gui.editor.FXInstanceEditing;
import com.lowdragmc.photon.gui.editor.FXInstanceInspector;
import com.lowdragmc.photon.gui.editor.FXObjectClipboard;
import com.lowdragmc.photon.gui.editor.FXInstanceStyle;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The editor's object hierarchy: the effect's objects as a tree under the root. A right click on a row adds an
 * object of a registered type or an FX instance under it, renames, disables or removes it (an instance's row also
 * has its FX Instance actions); dragging a row onto another reparents it, dropping a {@code .fx} file from the asset
 * browser places it as an FX instance; Ctrl+C and Ctrl+V copy and paste objects; the selected row's object goes to the
 * inspector. Every edit goes through the history.
 */
public class FXHierarchyView extends UIElement {
    /** A hierarchy node being dragged onto another row. */
    public record DraggingNode(FXObjectTreeNode draggedNode) {}

    private static final int KEY_C = 67, KEY_V = 86;

    private final FXEditor editor;
    public final TreeList<FXObjectTreeNode> treeList;
    private final Map<IFXObject, FXObjectTreeNode> nodes = new IdentityHashMap<>();

    public FXHierarchyView(FXEditor editor) {
        this.editor = editor;
        setId("editor.fx_object.hierarchy");
        layout(layout -> layout.flex(1));
        // an object an instance adds reads "+ name"; what an instance places shows in its colour, a missing instance in red
        treeList = new TreeList<>(FXObjectTreeNode::getChildren, node -> Component.literal(
                (editor.instances.role(node.key) == FXInstanceEditing.Role.ADDED ? "+ " : "") + node.key.getName()));
        treeList.setTextStyle((node, style) -> {
            var role = editor.instances.role(node.key);
            if (role == FXInstanceEditing.Role.PLACED) style.textColor(FXInstanceStyle.PLACED_COLOR);
            else if (role == FXInstanceEditing.Role.MISSING) style.textColor(FXInstanceStyle.MISSING_COLOR);
        });
        treeList.layout(layout -> layout.flex(1));
        treeList.setOnSelect(node -> editor.select(node.key == rootObject() ? null : node.key));
        treeList.setOnContextMenu((node, x, y) -> editor.openMenu(x, y, menuFor(node)));
        treeList.setDragPayload(DraggingNode::new);
        treeList.setOnDrop((payload, target) -> {
            if (payload instanceof DraggingNode(FXObjectTreeNode dragged)) reparent(dragged.key, target.key);
            else if (payload instanceof File file && file.getName().endsWith(".fx")) placeFile(file, target.key);
        });
        // Ctrl+C copies the selected object (with what hangs under it), Ctrl+V pastes the copy beside the selection
        addEventListener("keyDown", e -> {
            if (!e.isCtrlDown() || editor.runtime == null) return;
            if (e.keyCode == KEY_C && editor.selected() != null) {
                ClipboardManager.INSTANCE.set(new FXObjectClipboard(List.of(editor.selected()), editor.runtime.fxData.timeline()));
                e.stopPropagation();
            } else if (e.keyCode == KEY_V && ClipboardManager.INSTANCE.get(FXObjectClipboard.class) instanceof FXObjectClipboard clipboard) {
                paste(clipboard);
                e.stopPropagation();
            }
        });
        // a .fx dropped on the hierarchy below its rows is placed under the root
        addEventListener("dragPerform", e -> {
            if (e.dragObject instanceof File file && file.getName().endsWith(".fx") && rootObject() != null) placeFile(file, rootObject());
        });
        addChildren(new Label().setText("photon.gui.editor.hierarchy"), treeList);
    }

    @Nullable
    private IFXObject rootObject() {
        return editor.runtime == null ? null : editor.runtime.root;
    }

    FXObjectTreeNode nodeOf(IFXObject object) {
        return nodes.computeIfAbsent(object, o -> new FXObjectTreeNode(o, this));
    }

    @Nullable
    public FXObjectTreeNode getRootNode() {
        return treeList.getRoot();
    }

    /** Shows the editor's effect (or nothing without one). */
    public void reload() {
        nodes.clear();
        var root = rootObject();
        treeList.setRoot(root == null ? null : nodeOf(root));
    }

    public void refresh() {
        treeList.refresh();
    }

    /** Puts an object (with the objects under it) into the edited effect, under its parent or the root. */
    public void addSceneObject(IFXObject object) {
        var runtime = editor.runtime;
        if (runtime == null) return;
        var parent = object.transform().parent();
        if (parent == null || !(parent.sceneObject() instanceof IFXObject owner) || (owner != runtime.root && !runtime.objects.containsKey(owner.id()))) {
            object.transform().parent(runtime.root.transform(), false);
        }
        for (var added : subtree(object)) {
            if (!runtime.fxData.objects().contains(added)) runtime.fxData.objects().add(added);
            runtime.addSceneObjectInternal(added);
        }
        refresh();
    }

    /** Takes an object and the objects under it out of the edited effect. */
    public void removeSceneObject(IFXObject object) {
        var runtime = editor.runtime;
        if (runtime == null) return;
        for (var removed : subtree(object)) {
            runtime.objects.remove(removed.id());
            runtime.fxData.objects().remove(removed);
            nodes.remove(removed);
            // out of the scene: putting it back adds it again
            if (removed instanceof FXObject fx) fx.setScene(null);
        }
        object.transform().parent(null, false);
        if (editor.inspectorView.getInspected() == object) editor.inspectorView.clear();
        refresh();
    }

    private static List<IFXObject> subtree(IFXObject object) {
        var all = new ArrayList<IFXObject>();
        object.executeAll(o -> { if (o instanceof IFXObject fx) all.add(fx); });
        return all;
    }

    private TreeBuilder.Menu menuFor(FXObjectTreeNode node) {
        var menu = TreeBuilder.Menu.start();
        menu.branch("photon.gui.editor.hierarchy.add", add -> {
            for (var name : PhotonRegistries.FX_OBJECTS.keys()) {
                add.leaf("photon.fx_object." + name, () -> create(name, node.key));
            }
        });
        if (editor.runtime != null) {
            // placed beside the clicked object (under the root when the root is clicked)
            var beside = node.key.transform().parent() == null ? node.key.transform() : node.key.transform().parent();
            menu.leaf("photon.gui.editor.hierarchy.add_fx_instance", () -> FXInstanceStyle.pickFx(editor, fx -> editor.instances.create(fx, beside)));
        }
        if (node.key instanceof FXInstanceObject instance && editor.instances.owner(instance) == instance) {
            menu.branch("photon.fx_instance", actions -> FXInstanceInspector.instanceActions(editor, instance, actions, UnaryOperator.identity()));
        }
        if (editor.instances.role(node.key) == FXInstanceEditing.Role.PLACED) {
            // what an instance places goes back to its source's values; offered (disabled) when nothing differs
            if (editor.instances.isOverridden(node.key)) menu.leaf("photon.fx_instance.revert_object", () -> editor.instances.revertObject(node.key));
            else menu.disabledLeaf("photon.fx_instance.revert_object");
        }
        if (node.key != rootObject()) {
            menu.leaf("photon.gui.editor.hierarchy.rename", () -> rename(node.key));
            menu.leaf(node.key.isEnabled() ? "photon.fx_instance.disable" : "photon.fx_instance.enable",
                    () -> editor.instances.setEnabled(node.key, !node.key.isEnabled()));
            menu.leaf("photon.gui.editor.hierarchy.remove", () -> remove(node.key));
        }
        return menu;
    }

    /** Pastes copied objects beside the selected one (under the root without one), as one history step. */
    private void paste(FXObjectClipboard clipboard) {
        var runtime = editor.runtime;
        var at = editor.selected();
        Transform parent = at == null || at.transform().parent() == null ? runtime.root.transform() : at.transform().parent();
        var pasted = clipboard.instantiate(original -> parent.id(), editor.instances.knownAs());
        var tops = pasted.objects().stream().filter(o -> o.transform().parent() == null).toList();
        var tracks = List.copyOf(pasted.timeline().tracks());
        editor.historyView.pushHistory(Component.translatable("photon.gui.editor.hierarchy.pasted"), EditAction.of(() -> {
            for (var top : tops) {
                top.transform().parent(parent, false);
                addSceneObject(top);
            }
            runtime.fxData.timeline().tracks().addAll(tracks);
            editor.reloadEffect();
        }, () -> {
            for (var top : tops) removeSceneObject(top);
            runtime.fxData.timeline().tracks().removeAll(tracks);
            editor.reloadEffect();
        }));
        editor.instances.reportCycles(pasted);
    }

    /** Places the effect of a dropped {@code .fx} file under an object, or says why it cannot be placed. */
    private void placeFile(File file, IFXObject parent) {
        var fx = FXInstanceEditing.idOf(file);
        if (fx == null) FXFileActions.notifyOutsideAssets(editor, file);
        else editor.instances.create(fx, parent.transform());
    }

    private void create(String type, IFXObject parent) {
        var object = PhotonRegistries.FX_OBJECTS.get(type).create();
        object.setName(type);
        editor.historyView.pushHistory(Component.translatable("photon.gui.editor.hierarchy.added", object.getName()), EditAction.of(() -> {
            object.transform().parent(parent.transform(), false);
            addSceneObject(object);
            editor.reloadEffect();
        }, () -> {
            removeSceneObject(object);
            editor.reloadEffect();
        }));
        treeList.expandNodeAlongPath(nodeOf(object));
        treeList.select(nodeOf(object));
    }

    private void rename(IFXObject object) {
        String old = object.getName();
        Dialog.stringEditorDialog("photon.gui.editor.hierarchy.rename", old, name -> !name.isBlank(), name ->
                editor.historyView.pushHistory(Component.translatable("photon.gui.editor.hierarchy.renamed", name), EditAction.of(
                        () -> { object.setName(name); refresh(); },
                        () -> { object.setName(old); refresh(); }))).show(editor);
    }

    private void remove(IFXObject object) {
        var parent = object.transform().parent();
        int index = object.transform().getSiblingIndex();
        editor.historyView.pushHistory(Component.translatable("photon.gui.editor.hierarchy.removed", object.getName()), EditAction.of(() -> {
            removeSceneObject(object);
            editor.reloadEffect();
        }, () -> {
            object.transform().parent(parent, false);
            object.transform().setSiblingIndex(index);
            addSceneObject(object);
            editor.reloadEffect();
        }));
    }

    /** Moves an object under another one; not under itself or one of its own children, nor what an instance places. */
    private void reparent(IFXObject object, IFXObject target) {
        if (object == target || object == rootObject() || editor.instances.role(object) == FXInstanceEditing.Role.PLACED) return;
        for (Transform at = target.transform(); at != null; at = at.parent()) if (at == object.transform()) return;
        var oldParent = object.transform().parent();
        if (oldParent == target.transform()) return;
        int index = object.transform().getSiblingIndex();
        editor.historyView.pushHistory(Component.translatable("photon.gui.editor.hierarchy.moved", object.getName()), EditAction.of(() -> {
            object.transform().parent(target.transform(), false);
            editor.reloadEffect();
            treeList.expandNode(nodeOf(target));
        }, () -> {
            object.transform().parent(oldParent, false);
            object.transform().setSiblingIndex(index);
            refresh();
            editor.reloadEffect();
        }));
    }
}
