// Stand-in for the maker library's path of a resource built into a mod, by name.
package com.lowdragmc.lowdraglib2.editor.resource;

public record BuiltinPath(String name) implements IResourcePath {
    @Override
    public String getPathWithType() { return "builtin(" + name + ")"; }
}
