// Stand-in for the maker library's project type: files of a suffix that an editor opens; a project file is
// uncompressed NBT {data: <project>}.
package com.lowdragmc.lowdraglib2.editor.project;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

public class ProjectType {
    private final String nameKey;
    private final String suffix;
    private final Supplier<? extends IProject> factory;
    protected IGuiTexture icon = IGuiTexture.EMPTY;

    public ProjectType(String nameKey, String suffix, Supplier<? extends IProject> factory) {
        this.nameKey = nameKey;
        this.suffix = suffix;
        this.factory = factory;
    }

    public String getNameKey() { return nameKey; }

    public String getSuffix() { return suffix; }

    public IGuiTexture getIcon() { return icon; }

    public IProject newEmptyProject() { return factory.get(); }

    public IProject loadProjectFromFile(File file) throws IOException {
        CompoundTag root = NbtIo.read(file.toPath());
        if (root == null) throw new IOException("Not a project file: " + file);
        var project = newEmptyProject();
        project.deserializeNBT(Platform.getFrozenRegistry(), root.getCompoundOrEmpty("data"));
        return project;
    }

    public void saveProjectToFile(IProject project, File file) throws IOException {
        var root = new CompoundTag();
        root.put("data", project.serializeNBT(Platform.getFrozenRegistry()));
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        NbtIo.write(root, file.toPath());
    }

    /** Opens a file of this type in the editor. */
    public void openProject(Editor editor, File file) {
        try {
            editor.loadProject(loadProjectFromFile(file), file);
        } catch (IOException e) {
            editor.showError(e);
        }
    }

    /** Entries for a file of this type in the browser's context menu; none by default. */
    public void appendFileMenu(Editor editor, File file, TreeBuilder.Menu menu) {}
}
