// Stand-in for the maker library's history view: the editor's undo and redo stacks; pushing an entry runs it, and an
// undo with nothing left to undo goes back to the opening.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import net.minecraft.network.chat.Component;

import java.util.Stack;

public class HistoryView extends UIElement {
    /** One edit: its title and what redo and undo do. */
    public record Entry(Component title, EditAction action) {}

    private final Stack<Entry> undoStack = new Stack<>();
    private final Stack<Entry> redoStack = new Stack<>();
    private Runnable onChange = () -> {};
    private Runnable opening = () -> {};

    public HistoryView() {
        setId("editor.view.history");
        addClass("__history_view__");
        layout(layout -> layout.paddingAll(2));
    }

    public void setOnChange(Runnable onChange) { this.onChange = onChange; }

    /** What an undo with nothing left to undo does (going back to the project as it was opened); cleared with the history. */
    public void setOpening(Runnable opening) { this.opening = opening; }

    /** Runs the edit now and records it; the redo stack is dropped. */
    public void pushHistory(Component title, EditAction action) {
        action.redo();
        undoStack.push(new Entry(title, action));
        redoStack.clear();
        changed();
    }

    public boolean undo() {
        if (undoStack.isEmpty()) {
            opening.run();
            return false;
        }
        var entry = undoStack.pop();
        entry.action().undo();
        redoStack.push(entry);
        changed();
        return true;
    }

    public boolean redo() {
        if (redoStack.isEmpty()) return false;
        var entry = redoStack.pop();
        entry.action().redo();
        undoStack.push(entry);
        changed();
        return true;
    }

    /** How many edits can be undone. */
    public int size() { return undoStack.size(); }

    public void clear() {
        opening = () -> {};
        undoStack.clear();
        redoStack.clear();
        changed();
    }

    private void changed() {
        clearAllChildren();
        for (var entry : undoStack) addChild(new Label().setText(entry.title()).addClass("__history_entry__"));
        for (int i = redoStack.size() - 1; i >= 0; i--) {
            addChild(new Label().setText(redoStack.get(i).title()).addClass("__history_entry__").addClass("__undone__"));
        }
        onChange.run();
    }
}
