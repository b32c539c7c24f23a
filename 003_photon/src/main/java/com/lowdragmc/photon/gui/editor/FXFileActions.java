package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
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
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The export / convert / manage actions shared by the project editors. All messages are shown as
 * dialogs on the given {@link Editor}.
 */
public final class FXFileActions {
    private FXFileActions() {}

    /**
     * Adds the project actions to {@code menu}: export the effect, export it into a fx pack, convert
     * a {@code .fx} file and manage the fx packs on disk. The export items are greyed out when the
     * current project is not a {@link FXProject}.
     */
    static void appendTo(Editor editor, TreeBuilder.Menu menu) {
        // Resolved once, when the menu is built. The export leaves act on the project that was
        // current at that moment, and on null they are disabled.
        var project = editor.getCurrentProject() instanceof FXProject fxProject ? fxProject : null;
        menu.branch("ldlib.gui.editor.menu.export", export -> {
            if (project == null) {
                export.disabledLeaf("photon.export_fx");
                export.disabledLeaf("photon.export_fxpack");
                return;
            }
            export.leaf("photon.export_fx", () -> showExportFxDialog(editor, project));
            export.leaf("photon.export_fxpack", () -> showExportFxPackDialog(editor, project));
        });

        menu.leaf(Icons.IMPORT, "photon.convert_fx", () -> showConvertFxDialog(editor));
        menu.leaf(Icons.FOLDER, "photon.manage_fxpack", () -> showManageFxPackDialog(editor));
    }

    // ---- actions ------------------------------------------------------------------------------

    private static void showExportFxDialog(Editor editor, FXProject project) {
        var fx = project.getFx();
        // The save dialog opens in assets/photon/fx.
        Dialog.showFileDialog("ldlib.gui.editor.tips.save_as", new File(LDLib2.getAssetsDir(), "%s/fx/".formatted("photon")), false,
                Dialog.suffixFilter(".fx"), file -> {
                    if (file == null || file.isDirectory()) return;
                    // Appends .fx only when it is missing: "spark" becomes "spark.fx", while
                    // "spark.fx" stays as it is.
                    file = withSuffix(file, ".fx");
                    // Refuse the write when the file's id would close a .fx-instance reference cycle.
                    var writtenAs = FXInstanceEditing.idOf(file);
                    // A null id means the file cannot be referenced as an fx id. The cycle check
                    // and addKnownAs are then both skipped, but the file is still written.
                    if (writtenAs != null && refuseCycle(editor, project, writtenAs)) return;
                    try {
                        var tag = fx.serializeNBT(Platform.getFrozenRegistry());
                        // The version is stored next to the serialized effect so it can be read
                        // back on load.
                        tag.putInt("version", FXProject.VERSION);
                        NbtIo.writeCompressed(tag, file.toPath());
                        // Runs only after a successful write, so a failed write leaves the cache
                        // and the known ids unchanged.
                        FXHelper.clearCache();
                        if (writtenAs != null) project.addKnownAs(writtenAs);
                    } catch (Exception e) {
                        Photon.LOGGER.error("Failed to export fx to {}", file, e);
                        showError(editor, "photon.export_fx", e);
                    }
                }).show(editor);
    }

    private static void showExportFxPackDialog(Editor editor, FXProject project) {
        project.getFx();
        Dialog.showFileDialog("ldlib.gui.editor.tips.save_as", FXPacks.getFxPacksDir(), false,
                Dialog.suffixFilter(".fxpack"), file -> {
                    if (file == null || file.isDirectory()) return;
                    var packFile = withSuffix(file, ".fxpack");
                    var projectFile = editor.getCurrentProjectFile();
                    // Default the fx name to the project file's base name.
                    var defaultName = projectFile != null ? baseName(projectFile, FXProject.TYPE.getSuffix()) : "effect";
                    Dialog.stringEditorDialog("photon.export_fxpack.fx_name", defaultName, null,
                            fxName -> exportIntoFxPack(editor, project, packFile, fxName)).show(editor);
                }).show(editor);
    }

    /** Adds the project's effect to {@code packFile} under the fx {@code <pack>/<fxName>}. */
    private static void exportIntoFxPack(Editor editor, FXProject project, File packFile, String fxName) {
        var fx = project.getFx();
        // "magic.fxpack" gives the pack name "magic".
        var packName = baseName(packFile, ".fxpack");
        var id = FXPackExporter.fxId(packName, fxName);
        // Refuse an export whose id would close a .fx-instance reference cycle.
        if (refuseCycle(editor, project, id)) return;
        FXPackExporter.Result result;
        try {
            result = FXPackExporter.exportInto(packFile, packName, fxName, fx, Platform.getFrozenRegistry());
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to export fx into {}", packFile, e);
            showError(editor, "photon.export_fxpack", e);
            return;
        }
        result.warnings().forEach(w -> Photon.LOGGER.warn("fxpack export: {}", w));
        // Records the id reported by the exporter, not the locally computed one.
        project.addKnownAs(result.fxId());
        Photon.LOGGER.info("Exported fx '{}' into {} ({} files)", result.fxId(), packFile, result.fileCount());

        Component message = Component.translatable("photon.fxpack.exported", result.fxId().toString(), packFile.getName());
        if (!result.warnings().isEmpty()) {
            message = join(message, Component.translatable("photon.fxpack.warnings", result.warnings().size()));
        }
        reportResolution(editor, packFile, result.fxId(), message);
    }

    /**
     * Appends the fx-pack resolution line to {@code base} and presents the result; when the pack is
     * not mounted, offers a resource reload.
     */
    private static void reportResolution(Editor editor, File packFile, Identifier fxId, Component base) {
        // An unloadable pack is not resolved. The message says only that it cannot be loaded.
        if (!FXPacks.isLoadable(packFile)) {
            notify(editor, "photon.export_fxpack", join(base, Component.translatable("photon.fxpack.not_loadable")));
            return;
        }
        var resolution = FXPacks.resolve(packFile, fxId);
        switch (resolution.status()) {
            case LIVE -> notify(editor, "photon.export_fxpack", join(base, Component.translatable("photon.fxpack.live")));
            case SHADOWED -> notify(editor, "photon.export_fxpack",
                    join(base, Component.translatable("photon.fxpack.shadowed", resolution.sourcePackId())));
            // The resources are reloaded only when the user ticks the confirmation.
            case NOT_MOUNTED -> {
                Dialog.showCheckBox("photon.export_fxpack",
                        join(base, Component.translatable("photon.fxpack.not_mounted")),
                        reload -> {
                            if (reload) Minecraft.getInstance().reloadResourcePacks();
                        }).show(editor);
            }
            // Any other status shows no message.
            default -> {
            }
        }
    }

    private static void showConvertFxDialog(Editor editor) {
        var fxFolder = new File(LDLib2.getAssetsDir(), "photon/fx");
        Dialog.showFileDialog("photon.convert_fx", Platform.getGamePath().toFile(), true,
                fxFolder.isDirectory() ? fxFolder : LDLib2.getAssetsDir(),
                Dialog.suffixFilter(".fx"), file -> {
                    // Directories and missing paths are ignored.
                    if (file == null || !file.isFile()) return;
                    pickProjectFile(editor, baseName(file, ".fx"),
                            projectFile -> openConverted(editor, projectFile,
                                    () -> FXProjectConverter.convertFile(file, projectFile)));
                }).show(editor);
    }

    /**
     * Asks where a converted effect should be written (seeded with {@code name}, deduplicated against
     * the assets folder), then hands the chosen file to {@code onPicked}.
     */
    private static void pickProjectFile(Editor editor, String name, Consumer<File> onPicked) {
        var assets = LDLib2.getAssetsDir();
        var suffix = FXProject.TYPE.getSuffix();
        var defaultFile = new File(assets, name + suffix);
        // Picks the first free name. If "fire" plus the suffix exists, it tries "fire_1", then
        // "fire_2", and so on.
        for (int i = 1; defaultFile.exists(); i++) {
            defaultFile = new File(assets, name + "_" + i + suffix);
        }
        Dialog.showFileDialog("photon.convert_fx.save_as", assets, false, defaultFile,
                Dialog.suffixFilter(FXProject.TYPE.getSuffix()), file -> {
                    if (file == null || file.isDirectory()) return;
                    var projectFile = withSuffix(file, FXProject.TYPE.getSuffix());
                    // An existing target needs explicit confirmation; onPicked is called only when
                    // overwrite is chosen.
                    if (projectFile.exists()) {
                        Dialog.showCheckBox("photon.convert_fx",
                                Component.translatable("photon.convert_fx.overwrite", projectFile.getName()),
                                overwrite -> {
                                    if (overwrite) onPicked.accept(projectFile);
                                }).show(editor);
                        return;
                    }
                    onPicked.accept(projectFile);
                }).show(editor);
    }

    /** Fills in a converted project, closing the editor's current project first when it is open at the same file. */
    private static void openConverted(Editor editor, File projectFile, Conversion conversion) {
        FXProjectConverter.Result result;
        try {
            // The conversion runs before the current project is touched, so a failed conversion
            // leaves the open project as it was.
            result = conversion.run();
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to convert fx into {}", projectFile, e);
            showError(editor, "photon.convert_fx", e);
            return;
        }
        result.warnings().forEach(w -> Photon.LOGGER.warn("fx conversion: {}", w));

        // If the destination is the file already open, close it first so the converted project replaces it.
        var current = editor.getCurrentProjectFile();
        // Paths are compared in absolute, normalized form, so "dir/../x" and "x" in the same base
        // folder count as the same file.
        if (current != null && current.getAbsoluteFile().toPath().normalize()
                .equals(projectFile.getAbsoluteFile().toPath().normalize())) {
            editor.closeCurrentProject(false, null);
        }
        editor.loadProject(result.project(), projectFile);
        // Conversion warnings are reported only after the project has loaded.
        if (!result.warnings().isEmpty()) {
            notify(editor, "photon.convert_fx",
                    Component.translatable("photon.convert_fx.missing", result.warnings().size()));
        }
    }

    private static void showManageFxPackDialog(Editor editor) {
        Dialog.showFileDialog("photon.manage_fxpack", FXPacks.getFxPacksDir(), true,
                Dialog.suffixFilter(".fxpack"), file -> {
                    // Only regular files open the contents dialog.
                    if (file != null && file.isFile()) showFxPackContents(editor, file);
                }).show(editor);
    }

    /** Lists a fx pack's effects as a dialog with per-effect convert / remove actions. */
    private static void showFxPackContents(Editor editor, File packFile) {
        List<Identifier> effects;
        try {
            effects = FXPacks.listFx(packFile);
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to read fx pack {}", packFile, e);
            showError(editor, "photon.manage_fxpack", e);
            return;
        }

        var dialog = new Dialog();
        dialog.setTitle(packFile.getName());
        var list = new UIElement().layout(l -> {
            l.widthPercent(100);
            l.gapAll(2);
        });
        // An unloadable pack only gets the not-loadable note. The reload button appears only for a
        // loadable pack that is not mounted, and it closes this dialog before reloading.
        if (!FXPacks.isLoadable(packFile)) {
            list.addChild(wrappedLabel(Component.translatable("photon.fxpack.not_loadable")));
        } else if (!FXPacks.isMounted(packFile)) {
            list.addChildren(wrappedLabel(Component.translatable("photon.manage_fxpack.not_mounted")),
                    new Button().setText("photon.fxpack.reload").setOnClick(e -> {
                        dialog.close();
                        Minecraft.getInstance().reloadResourcePacks();
                    }));
        }
        // An empty pack shows the note and no rows.
        if (effects.isEmpty()) {
            list.addChild(new Label().setText("photon.manage_fxpack.empty"));
        }
        for (var fxId : effects) {
            var row = new UIElement().layout(l -> {
                l.widthPercent(100);
                l.flexDirection(FlexDirection.ROW);
                l.alignItems(AlignItems.CENTER);
                l.gapAll(4);
            });
            // Takes the last path segment: "sparks/fire" gives "fire". A path without '/' is used
            // whole, because lastIndexOf returns -1.
            var fxName = fxId.getPath().substring(fxId.getPath().lastIndexOf('/') + 1);
            row.addChildren(new Label().setText(fxId.toString()).layout(l -> l.flex(1)),
                    ResourceDialogs.iconButton(Icons.IMPORT, "photon.manage_fxpack.convert", e ->
                            pickProjectFile(editor, fxName, projectFile -> {
                                // The listing stays open until a project file has actually been
                                // picked.
                                dialog.close();
                                openConverted(editor, projectFile,
                                        () -> FXProjectConverter.convertPacked(packFile, fxId, projectFile));
                            })),
                    ResourceDialogs.iconButton(Icons.DELETE, "photon.manage_fxpack.remove", e ->
                            confirmRemove(editor, dialog, packFile, fxId)));
            list.addChild(row);
        }
        dialog.addContent(list);
        dialog.addButton(new Button().setOnClick(e -> dialog.close())
                .setText("ldlib.gui.tips.confirm").addClass("__confirm-button__"));
        dialog.show(editor);
    }

    private static void confirmRemove(Editor editor, Dialog contents, File packFile, Identifier fxId) {
        Dialog.showCheckBox("photon.manage_fxpack",
                Component.translatable("photon.manage_fxpack.remove_confirm", fxId.toString()),
                remove -> {
                    if (!remove) return;
                    try {
                        FXPacks.removeFx(packFile, fxId);
                    } catch (Exception e) {
                        Photon.LOGGER.error("Failed to remove {} from {}", fxId, packFile, e);
                        showError(editor, "photon.manage_fxpack", e);
                        return;
                    }
                    // After a successful removal the listing is rebuilt from the pack. On failure
                    // the old listing stays open.
                    contents.close();
                    showFxPackContents(editor, packFile);
                }).show(editor);
    }

    private static void showError(Editor editor, String titleKey, Exception e) {
        // PackInUseException gets its own message. For any other exception, a null message is
        // shown as the text "null".
        var message = e instanceof FXPacks.PackInUseException
                ? Component.translatable("photon.fxpack.in_use")
                : Component.translatable("photon.fxpack.failed", String.valueOf(e.getMessage()));
        notify(editor, titleKey, message);
    }

    /**
     * Whether exporting the currently open effect to {@code destination} was refused because it would
     * close a {@code .fx}-instance reference cycle; tells the user why when it was.
     */
    private static boolean refuseCycle(Editor editor, FXProject project, Identifier destination) {
        // Null means no cycle, so the export may go ahead.
        var cycledVia = cycleThrough(project, destination);
        if (cycledVia == null) return false;
        notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.export_cycle",
                destination.toString(), cycledVia.toString()));
        return true;
    }

    /**
     * The instance fx through which the project would reach {@code destination} — either an instance
     * pointing at it directly or one whose template closure contains it — or null when there is none.
     */
    @Nullable
    public static Identifier cycleThrough(FXProject project, Identifier destination) {
        for (var object : project.getFx().getFxData().objects()) {
            // Only instance objects with a set fx id can form a cycle.
            if (!(object instanceof FXInstanceObject instance) || instance.getFx() == null) continue;
            // A direct reference returns the destination itself. A reference through templates
            // returns the instance's own fx.
            if (instance.getFx().equals(destination)) return destination;
            for (var through : FXInstances.templates().closure(instance.getFx())) {
                if (through.equals(destination)) return instance.getFx();
            }
        }
        return null;
    }

    /**
     * Opens the effect behind an instance for editing, when its {@code .fx} file exists under the
     * assets folder.
     */
    public static void openSource(Editor editor, @Nullable Identifier fx) {
        if (fx == null) return;
        // Source files live at <namespace>/fx/<path>.fx under the assets folder.
        var file = new File(LDLib2.getAssetsDir(), fx.getNamespace() + "/fx/" + fx.getPath() + ".fx");
        if (!file.isFile()) {
            notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.open_source.elsewhere", fx.toString()));
            return;
        }
        convertAndOpen(editor, file);
    }

    /**
     * Converts a loose {@code .fx} into a {@link FXProject} and opens it in {@code editor}, after the
     * author chooses where the converted project is saved.
     */
    static void convertAndOpen(Editor editor, File file) {
        pickProjectFile(editor, baseName(file, ".fx"),
                projectFile -> openConverted(editor, projectFile,
                        () -> FXProjectConverter.convertFile(file, projectFile)));
    }

    /**
     * Says why a {@code .fx} cannot be placed as a {@code .fx}-instance: it is either outside the fx
     * folder or under it with an invalid name.
     */
    public static void notifyOutsideAssets(Editor editor, File file) {
        notify(editor, "photon.fx_instance", Component.translatable(
                FXInstanceEditing.isUnderFxFolder(file)
                        ? "photon.fx_instance.add_file.invalid_named"
                        : "photon.fx_instance.add_file.outside_named",
                file.getName()));
    }

    /** A flow-wrapped message, confirmable from inside its own dialog. */
    static void notify(Editor editor, String title, Component text) {
        var dialog = new Dialog();
        dialog.setTitle(title);
        dialog.addContent(wrappedLabel(text));
        dialog.addButton(new Button().setOnClick(e -> dialog.close())
                .setText("ldlib.gui.tips.confirm").addClass("__confirm-button__"));
        dialog.show(editor);
    }

    // ---- shared UI helpers ---------------------------------------------------------------------

    private static Component join(Component a, Component b) {
        // The separator and order of the two parts come from the translation key.
        return Component.translatable("photon.fxpack.join", a, b);
    }

    /** A word-wrapped label spanning its parent's width. */
    private static UIElement wrappedLabel(Component text) {
        return new Label().textStyle(t -> t.textWrap(TextWrap.WRAP).adaptiveHeight(true))
                .setText(text).layout(l -> l.widthPercent(100));
    }

    private static File withSuffix(File file, String suffix) {
        // The parent directory is kept; only the name gains the suffix.
        return file.getName().endsWith(suffix) ? file : new File(file.getParentFile(), file.getName() + suffix);
    }

    /** The {@code name} in {@code name.suffix}, i.e. the whole name when the suffix is absent. */
    static String baseName(File file, String suffix) {
        var name = file.getName();
        // "fire.fx" with ".fx" gives "fire", while "fire.txt" is returned unchanged.
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    /** A conversion can read a {@code .fx} or a fx pack, so the dialog that runs it is shared. */
    @FunctionalInterface
    private interface Conversion {
        /**
         * Declared with throws Exception so failures from both the file and the pack converters
         * reach the catch in openConverted.
         */
        FXProjectConverter.Result run() throws Exception;
    }
}
