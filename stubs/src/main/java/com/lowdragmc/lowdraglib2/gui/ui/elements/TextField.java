// Stand-in for the maker library's text field: a click focuses it with its text selected (typing replaces it),
// typed text goes in, Enter or losing focus commits, Escape restores.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class TextField extends UIElement {
    public static final int KEY_ENTER = 257, KEY_BACKSPACE = 259, KEY_ESCAPE = 256;
    private String text = "";
    private String committed = "";
    private Consumer<String> onCommit = s -> {};
    @Nullable
    private Predicate<String> validator;
    private boolean focused, selectedAll;

    public TextField() {
        layout(layout -> layout.height(12).minWidth(20));
        addEventListener("charTyped", e -> {
            if (!focused) return;
            text = (selectedAll ? "" : text) + e.codePoint;
            selectedAll = false;
            e.stopPropagation();
        });
        addEventListener("keyDown", e -> {
            if (!focused) return;
            // Only Enter, Backspace and Escape act here, with no cursor, so Backspace always drops
            // the last character; the library's field also moves a cursor and edits at it.
            if (e.keyCode == KEY_ENTER) commit();
            else if (e.keyCode == KEY_BACKSPACE && !text.isEmpty()) text = selectedAll ? "" : text.substring(0, text.length() - 1);
            else if (e.keyCode == KEY_ESCAPE) text = committed;
            else return;
            selectedAll = false;
            e.stopPropagation();
        });
    }

    public TextField setTextResponder(Consumer<String> onCommit) {
        this.onCommit = onCommit;
        return this;
    }

    public TextField setValidator(@Nullable Predicate<String> validator) {
        this.validator = validator;
        return this;
    }

    public String getText() { return text; }

    public void setText(String text, boolean notify) {
        this.text = text;
        if (notify) commit();
        else committed = text;
    }

    public boolean isFocused() { return focused; }

    /** Focused with typed text not yet committed. */
    public boolean isEditing() { return focused && !text.equals(committed); }

    private void commit() {
        if (validator != null && !validator.test(text)) {
            text = committed;
            return;
        }
        committed = text;
        onCommit.accept(text);
    }

    @Override
    public boolean isFocusable() { return true; }

    @Override
    public void onFocusChanged(boolean focused) {
        if (this.focused && !focused && !text.equals(committed)) commit();
        this.focused = focused;
        this.selectedAll = focused;
    }

    @Override
    public String getShownText() { return text; }

    @Override
    protected float[] measureContent() { return new float[]{text.length() * TextElement.CHAR_WIDTH, TextElement.LINE_HEIGHT}; }
}
