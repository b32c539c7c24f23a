// Stand-in for the maker library's resource path: where an editor resource lives, written as "<type>(<path>)".
package com.lowdragmc.lowdraglib2.editor.resource;

public interface IResourcePath {
    /** The text form, e.g. {@code file(assets/photon_fx/material/glow.nbt)}. */
    String getPathWithType();

    /** Reads a text form: {@code file(...)} gives a {@link FilePath}, anything else a {@link BuiltinPath}. */
    static IResourcePath parse(String text) {
        if (text.startsWith("file(") && text.endsWith(")")) return new FilePath(text.substring(5, text.length() - 1));
        if (text.startsWith("builtin(") && text.endsWith(")")) return new BuiltinPath(text.substring(8, text.length() - 1));
        return new BuiltinPath(text);
    }
}
