// Stand-in for the maker library's file resource path: a file named relative to the library's folder
// (<game dir>/ldlib2), or absolutely when it lies elsewhere; a file under assets/<namespace>/<path> there is also
// the resource <namespace>:<path>, which the packs can hold as well.
package com.lowdragmc.lowdraglib2.editor.resource;

import com.lowdragmc.lowdraglib2.LDLib2;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Objects;

public final class FilePath implements IResourcePath {
    /** The path as written: relative to the library folder with '/', or absolute. */
    private final String path;
    /** The resource id of a path {@code assets/<namespace>/<path>}; null for any other. */
    @Nullable
    public final Identifier location;

    public FilePath(File file) {
        this(relative(file));
    }

    FilePath(String path) {
        this.path = path;
        this.location = locationOf(path);
    }

    private static File base() {
        return LDLib2.getAssetsDir().getAbsoluteFile().getParentFile();
    }

    private static String relative(File file) {
        var absolute = file.getAbsoluteFile().toPath().normalize();
        var base = base().toPath().normalize();
        return absolute.startsWith(base) ? base.relativize(absolute).toString().replace(File.separatorChar, '/') : absolute.toString();
    }

    @Nullable
    private static Identifier locationOf(String path) {
        if (!path.startsWith("assets/")) return null;
        var rest = path.substring("assets/".length());
        int slash = rest.indexOf('/');
        return slash <= 0 ? null : Identifier.tryBuild(rest.substring(0, slash), rest.substring(slash + 1));
    }

    public File getFile() {
        var file = new File(path);
        return file.isAbsolute() ? file : new File(base(), path);
    }

    @Override
    public String getPathWithType() { return "file(" + path + ")"; }

    @Override
    public boolean equals(Object other) { return other instanceof FilePath that && path.equals(that.path); }

    @Override
    public int hashCode() { return Objects.hash(path); }

    @Override
    public String toString() { return getPathWithType(); }
}
