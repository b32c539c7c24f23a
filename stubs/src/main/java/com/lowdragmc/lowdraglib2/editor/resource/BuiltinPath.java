// Stand-in for the maker library's built-in resource path: a resource the library holds by name, not a file.
package com.lowdragmc.lowdraglib2.editor.resource;

public record BuiltinPath(String name) implements IResourcePath {
    @Override
    public String getPathWithType() { return "builtin(" + name + ")"; }
}
