// Stand-in for the maker library's editor clipboard: one copied value shared by the editors, kept in memory.
package com.lowdragmc.lowdraglib2.editor;

import org.jetbrains.annotations.Nullable;

public final class ClipboardManager {
    public static final ClipboardManager INSTANCE = new ClipboardManager();

    @Nullable
    private Object content;

    private ClipboardManager() {}

    /** Puts a copied value on the clipboard, in place of what was there. */
    public void set(Object value) { content = value; }

    /** What the clipboard holds, if it is of the given type. */
    @Nullable
    public <T> T get(Class<T> type) { return type.isInstance(content) ? type.cast(content) : null; }

    public void clear() { content = null; }
}
