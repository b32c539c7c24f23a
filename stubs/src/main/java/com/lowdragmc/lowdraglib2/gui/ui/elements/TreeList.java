// Stand-in for the maker library's tree list: one row per shown node (children of expanded nodes, indented);
// a left press selects a row and starts dragging it, a drop on a row hands both nodes on, a right press asks for
// the row's context menu.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import dev.vfyjxf.taffy.style.FlexDirection;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class TreeList<T> extends ScrollerView {
    private final Function<T, List<? extends T>> childrenOf;
    private final Function<T, Component> textOf;
    private final Set<T> expanded = Collections.newSetFromMap(new IdentityHashMap<>());
    @Nullable
    private T root, selected;
    private Consumer<T> onSelect = node -> {};
    private TriConsumer<T, Float, Float> onContextMenu = (node, x, y) -> {};
    private Function<T, Object> dragPayload = node -> node;
    private BiConsumer<Object, T> onDrop = (payload, node) -> {};
    private BiConsumer<T, TextStyle> textStyleOf = (node, style) -> {};

    /** A three-argument action. */
    @FunctionalInterface
    public interface TriConsumer<A, B, C> {
        void accept(A a, B b, C c);
    }

    public TreeList(Function<T, List<? extends T>> childrenOf, Function<T, Component> textOf) {
        this.childrenOf = childrenOf;
        this.textOf = textOf;
        addClass("__tree_list__");
    }

    public TreeList<T> setOnSelect(Consumer<T> onSelect) { this.onSelect = onSelect; return this; }

    public TreeList<T> setOnContextMenu(TriConsumer<T, Float, Float> onContextMenu) { this.onContextMenu = onContextMenu; return this; }

    public TreeList<T> setDragPayload(Function<T, Object> dragPayload) { this.dragPayload = dragPayload; return this; }

    public TreeList<T> setOnDrop(BiConsumer<Object, T> onDrop) { this.onDrop = onDrop; return this; }

    /** Styles the text of each node's row as the row is made. */
    public TreeList<T> setTextStyle(BiConsumer<T, TextStyle> textStyleOf) { this.textStyleOf = textStyleOf; return this; }

    public void setRoot(@Nullable T root) {
        this.root = root;
        expanded.clear();
        if (root != null) expanded.add(root);
        selected = null;
        refresh();
    }

    @Nullable
    public T getRoot() { return root; }

    @Nullable
    public T getSelected() { return selected; }

    public void select(@Nullable T node) {
        selected = node;
        refresh();
        if (node != null) onSelect.accept(node);
    }

    public void expandNode(T node) {
        expanded.add(node);
        refresh();
    }

    /** Expands every node from the root down to the given one. */
    public void expandNodeAlongPath(T node) {
        if (root == null) return;
        var path = new ArrayList<T>();
        if (pathTo(root, node, path)) expanded.addAll(path);
        refresh();
    }

    private boolean pathTo(T at, T node, List<T> path) {
        path.add(at);
        if (at == node) return true;
        for (T child : childrenOf.apply(at)) if (pathTo(child, node, path)) return true;
        path.removeLast();
        return false;
    }

    /** Rebuilds the rows from the nodes. */
    public void refresh() {
        clearAllScrollViewChildren();
        if (root != null) addRows(root, 0);
    }

    private void addRows(T node, int depth) {
        var children = childrenOf.apply(node);
        var row = new UIElement().addClass("__tree_node__").layout(layout -> layout.flexDirection(FlexDirection.ROW).paddingLeft(depth * 8f));
        if (node == selected) row.addClass("__selected__");
        var toggle = new Label().setText(children.isEmpty() ? "  " : expanded.contains(node) ? "v " : "> ", false);
        toggle.addClass("__tree_toggle__").addEventListener("mouseDown", e -> {
            if (e.button != 0 || children.isEmpty()) return;
            e.stopPropagation();
            if (!expanded.remove(node)) expanded.add(node);
            refresh();
        });
        var text = new Label().setText(textOf.apply(node));
        text.textStyle(style -> textStyleOf.accept(node, style));
        text.layout(layout -> layout.flex(1));
        row.addChildren(toggle, text);
        row.addEventListener("mouseDown", e -> {
            e.stopPropagation();
            if (selected != node) select(node);
            if (e.button == 0) startDrag(dragPayload.apply(node), null);
            else if (e.button == 1) onContextMenu.accept(node, e.x, e.y);
        });
        row.addEventListener("dragPerform", e -> {
            e.stopPropagation();
            if (e.dragObject != null) onDrop.accept(e.dragObject, node);
        });
        addScrollViewChild(row);
        if (expanded.contains(node)) for (T child : children) addRows(child, depth + 1);
    }
}
