// Stand-in for the maker library's resource path: where a resource is, in a text form with its kind.
package com.lowdragmc.lowdraglib2.editor.resource;

import java.io.File;

public interface IResourcePath {
    /** {@code file(<path>)} or {@code builtin(<name>)}. */
    String getPathWithType();

    /** The path of a text form; text without a kind is a builtin name. */
    static IResourcePath parse(String text) {
        if (text.startsWith("file(") && text.endsWith(")")) return new FilePath(new File(text.substring(5, text.length() - 1)));
        if (text.startsWith("builtin(") && text.endsWith(")")) return new BuiltinPath(text.substring(8, text.length() - 1));
        return new BuiltinPath(text);
    }
}
