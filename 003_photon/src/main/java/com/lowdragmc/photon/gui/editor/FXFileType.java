package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.editor.project.ProjectType;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.photon.client.PhotonIcons;

import java.io.File;

import net.minecraft.resources.Identifier;

public final class FXFileType extends ProjectType {
    public static final FXFileType INSTANCE = new FXFileType();

    private FXFileType() {
        // The ".fx" suffix is registered so these files appear in the browser, but openProject
        // converts them rather than loading them.
        super("photon.fx_file", ".fx", FXProject::new);
        this.icon = PhotonIcons.FX_FILE;
    }

    /**
     * Loose {@code .fx} files are converted into a project through
     * {@link FXFileActions#convertAndOpen} rather than opened directly.
     */
    @Override
    public void openProject(Editor editor, File file) {
        // The file is never opened in place. The user first picks where the converted project is
        // saved.
        FXFileActions.convertAndOpen(editor, file);
    }

    /**
     * Adds the {@code .fx}-instance entry to the project browser menu when an {@link FXEditor} with a
     * runtime is open. A file that cannot be referenced gets a disabled entry saying why.
     */
    @Override
    public void appendFileMenu(Editor editor, File file, TreeBuilder.Menu menu) {
        // No entry is added without an FXEditor that has a runtime, because the instance is placed
        // at the runtime root's transform.
        if (!(editor instanceof FXEditor fxEditor) || fxEditor.runtime == null) return;
        var fx = FXInstanceEditing.idOf(file);
        // A null id means the file cannot be referenced. The disabled entry says whether the name
        // or the location is the reason.
        if (fx == null) {
            menu.disabledLeaf(FXInstanceEditing.isUnderFxFolder(file)
                    ? "photon.fx_instance.add_file.invalid"
                    : "photon.fx_instance.add_file.outside");
            return;
        }
        menu.leaf(PhotonIcons.FX_FILE, "photon.fx_instance.add_file",
                () -> fxEditor.instances.create(fx, fxEditor.runtime.root.transform()));
    }
}
