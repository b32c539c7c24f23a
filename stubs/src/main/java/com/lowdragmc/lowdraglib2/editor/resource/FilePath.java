// Stand-in for the maker library's path of a resource file.
package com.lowdragmc.lowdraglib2.editor.resource;

import java.io.File;

public record FilePath(File file) implements IResourcePath {
    public File getFile() { return file; }

    @Override
    public String getPathWithType() { return "file(" + file.getPath().replace(File.separatorChar, '/') + ")"; }
}
