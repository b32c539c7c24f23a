/*
 * Provides the FX editor's file menu actions and runs each one as a chain of dialog callbacks. The
 * actions export the open FXProject to a loose .fx file or into an .fxpack, convert a legacy .fx
 * file or a packed effect into a new project, and list or remove the effects inside a pack. Each
 * workflow starts with a file dialog whose callback opens the next dialog, so a step runs only
 * after the user confirms the one before it. Exports first pass a cycle check over the project's
 * instance objects. Both conversion sources share openConverted through the Conversion interface,
 * and failures are logged and reported through notify message dialogs.
 */
package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.DialogSizeStore;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXInstances;
import com.lowdragmc.photon.client.fx.fxpack.FXPackExporter;
import com.lowdragmc.photon.client.fx.fxpack.FXPacks;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.gui.editor.resource.ResourceDialogs;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The workflows the file menu and the editor tabs can run.
 */
public final class FXFileActions {
    /**
     * DialogSizeStore keeps the pack contents dialog's last size under this key; the width and
     * height below apply only when no size is stored.
     */
    private static final String PACK_CONTENTS_SIZE_KEY = "photon.manage_fxpack.contents";
    private static final float PACK_CONTENTS_WIDTH = 360;
    private static final float PACK_CONTENTS_HEIGHT = 240;

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private FXFileActions() {
    }

    /**
     * Adds the export, convert and pack management entries to the menu.
     */
    static void appendTo(Editor editor, TreeBuilder.Menu menu) {
        // The pattern match gives null when no project is open or the open one is not an FX
        // project. Both export entries are then shown disabled, while convert and manage stay
        // enabled because they need no open project.
        var project = editor.getCurrentProject() instanceof FXProject fxProject ? fxProject : null;
        menu.branch("ldlib.gui.editor.menu.export", export -> {
            if (project == null) {
                export.disabledLeaf("photon.export_fx");
                export.disabledLeaf("photon.export_fxpack");
                return;
            }
            // The lambdas capture the project found when the menu was built, not whatever project
            // is open when the entry is clicked.
            export.leaf("photon.export_fx", () -> showExportFxDialog(editor, project));
            export.leaf("photon.export_fxpack", () -> showExportFxPackDialog(editor, project));
        });
        menu.leaf(Icons.IMPORT, "photon.convert_fx", () -> showConvertFxDialog(editor));
        menu.leaf(Icons.FOLDER, "photon.manage_fxpack", () -> showManageFxPackDialog(editor));
    }

    // #region Export

    private static void showExportFxDialog(Editor editor, FXProject project) {
        var fx = project.getFx();
        // The dialog starts in assets/photon/fx. A null file means the user cancelled, and a
        // picked directory is ignored.
        Dialog.showFileDialog("ldlib.gui.editor.tips.save_as", new File(LDLib2.getAssetsDir(), "%s/fx/".formatted("photon")), false, Dialog.suffixFilter(".fx"), file -> {
            if (file == null || file.isDirectory()) return;
            // withSuffix only appends the suffix when it is missing, so "spark" becomes "spark.fx"
            // in the same folder.
            var target = withSuffix(file, ".fx");
            var id = FXInstanceEditing.idOf(target);
            // When the target maps to an id, the export is refused if the project's instances
            // would reach that id. With no id, both the cycle check and addKnownAs are skipped.
            if (id != null && refuseCycle(editor, project, id)) return;
            try {
                var fileData = fx.serializeNBT(Platform.getFrozenRegistry());
                // The version number is stored alongside the serialized data in the written file.
                fileData.putInt("version", FXProject.VERSION);
                NbtIo.writeCompressed(fileData, target.toPath());
                // The cache is cleared and the id recorded only after writeCompressed returns
                // without throwing.
                FXHelper.clearCache();
                if (id != null) project.addKnownAs(id);
            } catch (Exception e) {
                Photon.LOGGER.error("Failed to export fx to {}", target, e);
                showError(editor, "photon.export_fx", e);
            }
        }).show(editor);
    }

    private static void showExportFxPackDialog(Editor editor, FXProject project) {
        var fx = project.getFx();
        Dialog.showFileDialog("ldlib.gui.editor.tips.save_as", FXPacks.getFxPacksDir(), false, Dialog.suffixFilter(".fxpack"), file -> {
            if (file == null || file.isDirectory()) return;
            var packFile = withSuffix(file, ".fxpack");
            var projectFile = editor.getCurrentProjectFile();
            // The suggested effect name is the project file name without the project suffix. When
            // the project has no file yet, "effect" is used instead.
            var defaultName = projectFile != null ? baseName(projectFile, FXProject.TYPE.getSuffix()) : "effect";
            // Nothing is written until the user confirms a name in the string editor.
            Dialog.stringEditorDialog("photon.export_fxpack.fx_name", defaultName, null, fxName -> exportIntoFxPack(editor, project, packFile, fxName)).show(editor);
        }).show(editor);
    }

    private static void exportIntoFxPack(Editor editor, FXProject project, File packFile, String fxName) {
        var fx = project.getFx();
        // The pack's namespace is its file name without the suffix, so "mypack.fxpack" gives
        // "mypack".
        var namespace = baseName(packFile, ".fxpack");
        var fxId = FXPackExporter.fxId(namespace, fxName);
        // The cycle check runs before the pack file is touched, so a refused export leaves the
        // pack unchanged.
        if (refuseCycle(editor, project, fxId)) return;
        // result is declared outside the try so the success path can use it after the catch has
        // returned on failure.
        FXPackExporter.Result result;
        try {
            result = FXPackExporter.exportInto(packFile, namespace, fxName, fx, Platform.getFrozenRegistry());
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to export fx into {}", packFile, e);
            showError(editor, "photon.export_fxpack", e);
            return;
        }
        result.warnings().forEach(warning -> Photon.LOGGER.warn("fxpack export: {}", warning));
        // The project records the id the exporter reports, not the one computed above.
        project.addKnownAs(result.fxId());
        Photon.LOGGER.info("Exported fx '{}' into {} ({} files)", result.fxId(), packFile, result.fileCount());
        var message = Component.translatable("photon.fxpack.exported", result.fxId().toString(), packFile.getName());
        if (!result.warnings().isEmpty()) {
            // The warning count is appended to the message, while the warnings themselves go only
            // to the log.
            message = join(message, Component.translatable("photon.fxpack.warnings", result.warnings().size()));
        }
        reportResolution(editor, packFile, result.fxId(), message);
    }

    /**
     * The pack was just edited in place, so the resolver decides what to tell the user.
     */
    private static void reportResolution(Editor editor, File packFile, Identifier fxId, Component message) {
        // When the pack cannot be loaded, the user only gets a notice, and the resolver is not
        // consulted.
        if (!FXPacks.isLoadable(packFile)) {
            notify(editor, "photon.export_fxpack", join(message, Component.translatable("photon.fxpack.not_loadable")));
            return;
        }
        var resolution = FXPacks.resolve(packFile, fxId);
        // LIVE and SHADOWED only add a notice, and SHADOWED passes the resolver's sourcePackId
        // into its message. NOT_MOUNTED offers a checkbox, and resource packs are reloaded only if
        // the user ticks it.
        switch (resolution.status()) {
            case LIVE -> notify(editor, "photon.export_fxpack", join(message, Component.translatable("photon.fxpack.live")));
            case SHADOWED -> notify(editor, "photon.export_fxpack", join(message, Component.translatable("photon.fxpack.shadowed", resolution.sourcePackId())));
            case NOT_MOUNTED -> Dialog.showCheckBox("photon.export_fxpack", join(message, Component.translatable("photon.fxpack.not_mounted")), reload -> {
                if (reload) Minecraft.getInstance().reloadResourcePacks();
            }).show(editor);
        }
    }
    // #endregion

    // #region Conversion

    /**
     * Picks a single legacy file (possibly outside assets/) and the project file to write it to.
     */
    private static void showConvertFxDialog(Editor editor) {
        var fxDir = new File(LDLib2.getAssetsDir(), "photon/fx");
        // The dialog is rooted at the game directory and starts in assets/photon/fx if that folder
        // exists, otherwise in the assets dir.
        Dialog.showFileDialog("photon.convert_fx", Platform.getGamePath().toFile(), true, fxDir.isDirectory() ? fxDir : LDLib2.getAssetsDir(), Dialog.suffixFilter(".fx"), file -> {
            // Only a regular file continues; a cancelled dialog or a directory stops the flow.
            if (file == null || !file.isFile()) return;
            // The legacy file's base name, for example "spark" from "spark.fx", becomes the
            // suggested project name. Conversion is deferred until a project file is chosen.
            pickProjectFile(editor, baseName(file, ".fx"), projectFile -> openConverted(editor, projectFile, () -> FXProjectConverter.convertFile(file, projectFile)));
        }).show(editor);
    }

    /**
     * Asks where to place a converted project, suggesting a free name under the assets dir.
     */
    private static void pickProjectFile(Editor editor, String name, Consumer<File> onPicked) {
        var root = LDLib2.getAssetsDir();
        var suffix = FXProject.TYPE.getSuffix();
        var defaultFile = new File(root, name + suffix);
        // The loop probes for a free name. If "spark" plus the suffix exists, it tries spark_1,
        // spark_2 and so on, stopping at the first name that does not exist.
        for (int i = 1; defaultFile.exists(); i++) {
            defaultFile = new File(root, name + "_" + i + suffix);
        }
        Dialog.showFileDialog("photon.convert_fx.save_as", root, false, defaultFile, Dialog.suffixFilter(suffix), file -> {
            if (file == null || file.isDirectory()) return;
            var projectFile = withSuffix(file, suffix);
            // A new file is used directly. An existing file needs a ticked overwrite confirmation,
            // otherwise the action is dropped.
            if (!projectFile.exists()) {
                onPicked.accept(projectFile);
                return;
            }
            Dialog.showCheckBox("photon.convert_fx", Component.translatable("photon.convert_fx.overwrite", projectFile.getName()), overwrite -> {
                if (overwrite) onPicked.accept(projectFile);
            }).show(editor);
        }).show(editor);
    }

    /**
     * Runs a conversion and opens the resulting project.
     */
    private static void openConverted(Editor editor, File projectFile, Conversion conversion) {
        FXProjectConverter.Result result;
        try {
            // If the conversion throws, the error is logged and shown, and no project is loaded.
            result = conversion.run();
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to convert fx into {}", projectFile, e);
            showError(editor, "photon.convert_fx", e);
            return;
        }
        result.warnings().forEach(warning -> Photon.LOGGER.warn("fx conversion: {}", warning));
        // The converted project replaces the file of the open project, so close that project first.
        var current = editor.getCurrentProjectFile();
        // Both paths are made absolute and normalized before comparing, so "dir/./a" and "dir/a"
        // count as the same file.
        if (current != null && current.getAbsoluteFile().toPath().normalize().equals(projectFile.getAbsoluteFile().toPath().normalize())) {
            editor.closeCurrentProject(false, null);
        }
        editor.loadProject(result.project(), projectFile);
        // The warning count is shown only after the project has loaded, so the notice appears over
        // the opened project.
        if (!result.warnings().isEmpty()) {
            notify(editor, "photon.convert_fx", Component.translatable("photon.convert_fx.missing", result.warnings().size()));
        }
    }

    /**
     * Functional interface so the two conversion sources share the open-the-result handling.
     */
    @FunctionalInterface
    private interface Conversion {
        /**
         * Declaring throws Exception lets the convertFile and convertPacked lambdas pass checked
         * exceptions into openConverted's catch.
         */
        FXProjectConverter.Result run() throws Exception;
    }
    // #endregion

    // #region Manage fxpack

    private static void showManageFxPackDialog(Editor editor) {
        Dialog.showFileDialog("photon.manage_fxpack", FXPacks.getFxPacksDir(), true, Dialog.suffixFilter(".fxpack"), file -> {
            // Only a regular .fxpack file opens the contents dialog.
            if (file == null || !file.isFile()) return;
            showFxPackContents(editor, file);
        }).show(editor);
    }

    private static void showFxPackContents(Editor editor, File packFile) {
        var fxIds = listFx(editor, packFile);
        // A null list means the pack could not be read, and listFx has already shown the error.
        if (fxIds == null) return;
        // Use the size this dialog was last resized to (tracked by DialogSizeStore), or a default,
        // centred on the editor.
        var remembered = DialogSizeStore.get(PACK_CONTENTS_SIZE_KEY);
        float width = remembered != null ? remembered.x : PACK_CONTENTS_WIDTH;
        float height = remembered != null ? remembered.y : PACK_CONTENTS_HEIGHT;
        // The dialog is centred on the editor. With the editor at x=100 and 800 wide and a dialog
        // 360 wide, x = 100 + (800-360)/2 = 320. Math.max pins the dialog to the editor's left or
        // top edge when the dialog is larger than the editor.
        var dialog = new Dialog().windowMode(
            editor.getPositionX() + Math.max(0, (editor.getSizeWidth() - width) / 2),
            editor.getPositionY() + Math.max(0, (editor.getSizeHeight() - height) / 2),
            width, height
        ).rememberSize(PACK_CONTENTS_SIZE_KEY);
        dialog.setTitle(packFile.getName());
        // The notices container holds pack status lines above the list and stays hidden when there
        // are none.
        var notices = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.gapAll(2);
        });
        var list = new ScrollerView();
        list.scrollerStyle(style -> style.mode(ScrollerMode.VERTICAL));
        list.layout(layout -> {
            layout.widthPercent(100);
            // flex 1 gives the list all the height the notices leave free.
            layout.flex(1);
        });
        // fill runs before the parts are added to the dialog, and the same method refreshes them
        // after a removal.
        var contents = new PackContents(editor, dialog, packFile, notices, list);
        contents.fill(fxIds);
        dialog.addContent(notices);
        dialog.addContent(list);
        dialog.addButton(new Button().setOnClick(e -> dialog.close()).setText("ldlib.gui.tips.confirm").addClass("__confirm-button__"));
        dialog.show(editor);
    }

    /**
     * One open contents dialog, kept together so removals can refresh it in place.
     */
    private record PackContents(Editor editor, Dialog dialog, File packFile, UIElement notices, ScrollerView list) {

        /**
         * Rebuilds the notices and the list, after the dialog opens or the pack changes.
         */
        void fill(List<Identifier> fxIds) {
            // Notices are cleared on each fill so repeated refreshes do not stack duplicate lines.
            notices.clearAllChildren();
            if (!FXPacks.isLoadable(packFile)) {
                notices.addChild(wrappedLabel(Component.translatable("photon.fxpack.not_loadable")));
            } else if (!FXPacks.isMounted(packFile)) {
                notices.addChildren(
                    wrappedLabel(Component.translatable("photon.manage_fxpack.not_mounted")),
                    new Button().setText("photon.fxpack.reload").setOnClick(e -> {
                        dialog.close();
                        Minecraft.getInstance().reloadResourcePacks();
                    })
                );
            }
            // The container is hidden when no notice was added, that is, when the pack is loadable
            // and mounted.
            notices.setDisplay(!notices.getChildren().isEmpty());
            list.clearAllScrollViewChildren();
            // An empty pack shows a placeholder label, and the loop below then adds no rows.
            if (fxIds.isEmpty()) {
                list.addScrollViewChild(new Label().setText("photon.manage_fxpack.empty"));
            }
            for (var fxId : fxIds) {
                list.addScrollViewChild(row(fxId));
            }
        }

        private UIElement row(Identifier fxId) {
            var row = new UIElement().layout(layout -> {
                layout.widthPercent(100);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
            });
            // The last path segment becomes the suggested project name, so "fire/spark" gives
            // "spark". With no slash, lastIndexOf returns -1 and the whole path is kept.
            var name = fxId.getPath().substring(fxId.getPath().lastIndexOf('/') + 1);
            var label = new Label()
                .setText(fxId.toString())
                .textStyle(style -> style.textWrap(TextWrap.HOVER_ROLL))
                .layout(layout -> layout.flex(1).minWidth(0));
            // A minWidth of auto would let the roll text push the row (and its buttons)
            // out of the dialog; 0 keeps the label shrinkable so the flex width applies.
            label.setOverflowVisible(false);
            // The tooltip shows the full id because the hover-roll label can be clipped.
            label.style(style -> style.tooltips(Component.literal(fxId.toString())));
            return row.addChildren(
                label,
                ResourceDialogs.iconButton(Icons.IMPORT, "photon.manage_fxpack.convert", e ->
                    pickProjectFile(editor, name, projectFile -> {
                        // The contents dialog closes only once a project file has been picked,
                        // just before the packed effect is converted.
                        dialog.close();
                        openConverted(editor, projectFile, () -> FXProjectConverter.convertPacked(packFile, fxId, projectFile));
                    })),
                ResourceDialogs.iconButton(Icons.DELETE, "photon.manage_fxpack.remove", e -> confirmRemove(fxId))
            );
        }

        private void confirmRemove(Identifier fxId) {
            Dialog.showCheckBox("photon.manage_fxpack", Component.translatable("photon.manage_fxpack.remove_confirm", fxId.toString()), remove -> {
                // An unticked confirmation leaves the pack untouched.
                if (!remove) return;
                try {
                    FXPacks.removeFx(packFile, fxId);
                } catch (Exception e) {
                    Photon.LOGGER.error("Failed to remove {} from {}", fxId, packFile, e);
                    showError(editor, "photon.manage_fxpack", e);
                    return;
                }
                // The pack is listed again after the removal. If it can no longer be read, the
                // dialog closes because its contents cannot be shown.
                var fxIds = listFx(editor, packFile);
                if (fxIds == null) {
                    dialog.close();
                    return;
                }
                fill(fxIds);
                // Focus goes back to the contents dialog after the confirmation dialog.
                dialog.focus();
            }).show(editor);
        }
    }

    /**
     * @return null when the pack cannot be read, after showing why.
     */
    @Nullable
    private static List<Identifier> listFx(Editor editor, File packFile) {
        try {
            // The ids are sorted by their string form, so the list order is stable, for example
            // "a:b" before "a:c".
            return FXPacks.listFx(packFile).stream().sorted(Comparator.comparing(Identifier::toString)).toList();
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to read fx pack {}", packFile, e);
            showError(editor, "photon.manage_fxpack", e);
            return null;
        }
    }
    // #endregion

    // #region Shared helpers

    private static void showError(Editor editor, String title, Exception e) {
        // PackInUseException gets its own message. Other exceptions pass their message through
        // String.valueOf, so a null message shows as "null".
        notify(editor, title, e instanceof FXPacks.PackInUseException ? Component.translatable("photon.fxpack.in_use") : Component.translatable("photon.fxpack.failed", String.valueOf(e.getMessage())));
    }

    /**
     * Refuses an export that would store an instance cycle, telling the user why.
     */
    private static boolean refuseCycle(Editor editor, FXProject project, Identifier target) {
        // A null result means no cycle was found, and the export may go ahead.
        var through = cycleThrough(project, target);
        if (through == null) return false;
        notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.export_cycle", target.toString(), through.toString()));
        return true;
    }

    /**
     * The instance whose reference would close a cycle through {@code id}, or null.
     *
     * <p>Returns {@code id} itself when an instance places it directly, otherwise the placed
     * instance whose templates reach it.
     */
    @Nullable
    public static Identifier cycleThrough(FXProject project, Identifier id) {
        // Only instance objects with a non-null fx are checked. A direct reference returns id
        // itself. Otherwise each instance's template closure is searched: if the project places A
        // and A's closure contains B, exporting as B returns A.
        for (var object : project.getFx().getFxData().objects()) {
            if (!(object instanceof FXInstanceObject instance) || instance.getFx() == null) continue;
            if (instance.getFx().equals(id)) return id;
            for (var placed : FXInstances.templates().closure(instance.getFx())) {
                if (placed.equals(id)) return instance.getFx();
            }
        }
        return null;
    }

    /**
     * Opens the source file of an FX id in the editor, for the instance inspector.
     *
     * <p>A source file under the assets dir is converted into a project and opened; ids
     * without such a file only get a notice.
     */
    public static void openSource(Editor editor, @Nullable Identifier fx) {
        if (fx == null) return;
        // The source path is assets/<namespace>/fx/<path>.fx, so photon:fire/spark maps to
        // assets/photon/fx/fire/spark.fx.
        var file = new File(LDLib2.getAssetsDir(), fx.getNamespace() + "/fx/" + fx.getPath() + ".fx");
        if (!file.isFile()) {
            notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.open_source.elsewhere", fx.toString()));
            return;
        }
        convertAndOpen(editor, file);
    }

    /**
     * Converts a legacy file into a project and opens it, the way Convert FX does.
     */
    static void convertAndOpen(Editor editor, File file) {
        // Runs the same pick-then-convert chain as the Convert FX dialog callback, starting from a
        // known file.
        pickProjectFile(editor, baseName(file, ".fx"), projectFile -> openConverted(editor, projectFile, () -> FXProjectConverter.convertFile(file, projectFile)));
    }

    /**
     * Tells the user that a file cannot be used as an instance source.
     *
     * <p>Two different reasons, so two different notices: the file is either under the fx
     * folder but not a valid source, or outside it entirely.
     */
    public static void notifyOutsideAssets(Editor editor, File file) {
        // isUnderFxFolder chooses between the invalid-source and outside-folder messages, and both
        // include the file name.
        notify(editor, "photon.fx_instance", Component.translatable(
            FXInstanceEditing.isUnderFxFolder(file) ? "photon.fx_instance.add_file.invalid_named" : "photon.fx_instance.add_file.outside_named",
            file.getName()));
    }

    static void notify(Editor editor, String title, Component message) {
        // This is the plain message dialog used for every status and error notice in this class,
        // closed by its single confirm button.
        var dialog = new Dialog();
        dialog.setTitle(title);
        dialog.addContent(wrappedLabel(message));
        dialog.addButton(new Button().setOnClick(e -> dialog.close()).setText("ldlib.gui.tips.confirm").addClass("__confirm-button__"));
        dialog.show(editor);
    }

    private static Component join(Component a, Component b) {
        // Both parts are passed as arguments to the join translation key, so the translation
        // decides how they are combined.
        return Component.translatable("photon.fxpack.join", a, b);
    }

    private static UIElement wrappedLabel(Component text) {
        // Wrapping with adaptive height lets long messages grow downward instead of overflowing
        // the dialog width.
        return new Label().textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true)).setText(text).layout(layout -> layout.widthPercent(100));
    }

    private static File withSuffix(File file, String suffix) {
        // The suffix check is case-sensitive, so "a.FX" becomes "a.FX.fx".
        return file.getName().endsWith(suffix) ? file : new File(file.getParentFile(), file.getName() + suffix);
    }

    static String baseName(File file, String suffix) {
        var name = file.getName();
        // The name is returned unchanged when it does not end with the suffix.
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }
    // #endregion
}
