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
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Photon's editor-menu entries around the on-disk fx files: exporting the open project
 * as a raw {@code .fx}, exporting it into an fxpack, converting an existing fx into an
 * editable project, and managing fxpacks.
 */
@OnlyIn(Dist.CLIENT)
public final class FXFileActions {

    private static final String PACK_CONTENTS_SIZE_KEY = "photon.manage_fxpack.contents";
    private static final float PACK_CONTENTS_WIDTH = 360f;
    private static final float PACK_CONTENTS_HEIGHT = 240f;

    private FXFileActions() {}

    /**
     * Appends the file entries to the editor's menu. The export entries are disabled when no
     * fx project is open.
     */
    static void appendTo(Editor editor, TreeBuilder.Menu menu) {
        var project = editor.getCurrentProject() instanceof FXProject fxProject ? fxProject : null;
        menu.branch("ldlib.gui.editor.menu.export", export -> {
            if (project == null) {
                export.disabledLeaf("photon.export_fx");
                export.disabledLeaf("photon.export_fxpack");
            } else {
                export.leaf("photon.export_fx", () -> showExportFxDialog(editor, project));
                export.leaf("photon.export_fxpack", () -> showExportFxPackDialog(editor, project));
            }
        });
        menu.leaf(Icons.IMPORT, "photon.convert_fx", () -> showConvertFxDialog(editor));
        menu.leaf(Icons.FOLDER, "photon.manage_fxpack", () -> showManageFxPackDialog(editor));
    }

    //////////////////////////////
    //***** Export as .fx ******//
    //////////////////////////////

    private static void showExportFxDialog(Editor editor, FXProject project) {
        var fx = project.getFx();
        // Defaults to the photon namespace's fx folder below assets.
        Dialog.showFileDialog(
                "ldlib.gui.editor.tips.save_as",
                new File(LDLib2.getAssetsDir(), "%s/fx/".formatted("photon")),
                false,
                Dialog.suffixFilter(".fx"),
                file -> {
                    if (file == null || file.isDirectory()) return;
                    var target = withSuffix(file, ".fx");
                    var id = FXInstanceEditing.idOf(target);
                    if (id != null && refuseCycle(editor, project, id)) return;

                    try {
                        var tag = fx.serializeNBT(Platform.getFrozenRegistry());
                        tag.putInt("version", FXProject.VERSION);
                        NbtIo.writeCompressed(tag, target.toPath());
                        // The file changed on disk, so drop FXHelper's cached parse.
                        FXHelper.clearCache();
                        if (id != null) {
                            project.addKnownAs(id);
                        }
                    } catch (Exception e) {
                        Photon.LOGGER.error("Failed to export fx to {}", target, e);
                        showError(editor, "photon.export_fx", e);
                    }
                }
        ).show(editor);
    }

    //////////////////////////////
    //***** Export as fxpack ****//
    //////////////////////////////

    private static void showExportFxPackDialog(Editor editor, FXProject project) {
        project.getFx();
        Dialog.showFileDialog(
                "ldlib.gui.editor.tips.save_as",
                FXPacks.getFxPacksDir(),
                false,
                Dialog.suffixFilter(".fxpack"),
                file -> {
                    if (file == null || file.isDirectory()) return;
                    var packFile = withSuffix(file, ".fxpack");
                    // Suggest the opened project file's name as the fx name.
                    var projectFile = editor.getCurrentProjectFile();
                    var fxName = projectFile != null ? baseName(projectFile, FXProject.TYPE.getSuffix()) : "effect";
                    Dialog.stringEditorDialog(
                            "photon.export_fxpack.fx_name",
                            fxName,
                            null,
                            name -> exportIntoFxPack(editor, project, packFile, name)
                    ).show(editor);
                }
        ).show(editor);
    }

    private static void exportIntoFxPack(Editor editor, FXProject project, File packFile, String fxName) {
        var fx = project.getFx();
        var namespace = baseName(packFile, ".fxpack");
        var id = FXPackExporter.fxId(namespace, fxName);
        if (refuseCycle(editor, project, id)) return;

        FXPackExporter.Result result;
        try {
            result = FXPackExporter.exportInto(packFile, namespace, fxName, fx, Platform.getFrozenRegistry());
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to export fx into {}", packFile, e);
            showError(editor, "photon.export_fxpack", e);
            return;
        }
        result.warnings().forEach(warning -> Photon.LOGGER.warn("fxpack export: {}", warning));
        project.addKnownAs(result.fxId());
        Photon.LOGGER.info("Exported fx '{}' into {} ({} files)", result.fxId(), packFile, result.fileCount());
        Component message = Component.translatable("photon.fxpack.exported", result.fxId().toString(), packFile.getName());
        if (!result.warnings().isEmpty()) {
            message = join(message, Component.translatable("photon.fxpack.warnings", result.warnings().size()));
        }
        reportResolution(editor, packFile, result.fxId(), message);
    }

    /**
     * Reports the outcome of a write to {@code packFile}, according to {@link FXPacks#resolve}:
     * whether the exported id is live, shadowed by another pack, or the pack is not mounted yet.
     */
    private static void reportResolution(Editor editor, File packFile, ResourceLocation id, Component message) {
        if (!FXPacks.isLoadable(packFile)) {
            notify(editor, "photon.export_fxpack", join(message, Component.translatable("photon.fxpack.not_loadable")));
            return;
        }
        var resolution = FXPacks.resolve(packFile, id);
        switch (resolution.status()) {
            case LIVE -> notify(editor, "photon.export_fxpack", join(message, Component.translatable("photon.fxpack.live")));
            case SHADOWED -> notify(editor, "photon.export_fxpack", join(message,
                    Component.translatable("photon.fxpack.shadowed", resolution.sourcePackId())));
            case NOT_MOUNTED -> Dialog.showCheckBox("photon.export_fxpack", join(message,
                    Component.translatable("photon.fxpack.not_mounted")), reload -> {
                // Reload is opt-in.
                if (reload) {
                    Minecraft.getInstance().reloadResourcePacks();
                }
            }).show(editor);
            default -> {
            }
        }
    }

    ////////////////////////////////
    //***** Convert a .fx file ****//
    ////////////////////////////////

    private static void showConvertFxDialog(Editor editor) {
        var photonFxDir = new File(LDLib2.getAssetsDir(), "photon/fx");
        // Two-step flow: pick the saved .fx first, then where its project file should live.
        Dialog.showFileDialog(
                "photon.convert_fx",
                Platform.getGamePath().toFile(),
                true,
                photonFxDir.isDirectory() ? photonFxDir : LDLib2.getAssetsDir(),
                Dialog.suffixFilter(".fx"),
                file -> {
                    if (file == null || !file.isFile()) return;
                    pickProjectFile(editor, baseName(file, ".fx"),
                            projectFile -> openConverted(editor, projectFile,
                                    () -> FXProjectConverter.convertFile(file, projectFile)));
                }
        ).show(editor);
    }

    /** Step two of a convert/open flow: pick the project file its result is written to. */
    private static void pickProjectFile(Editor editor, String defaultName, Consumer<File> onPicked) {
        var assetsRoot = LDLib2.getAssetsDir();
        var suffix = FXProject.TYPE.getSuffix();
        // Default name that never collides, so a bare "save" does not force an overwrite prompt.
        var defaultFile = new File(assetsRoot, defaultName + suffix);
        for (int i = 1; defaultFile.exists(); i++) {
            defaultFile = new File(assetsRoot, defaultName + "_" + i + suffix);
        }
        Dialog.showFileDialog(
                "photon.convert_fx.save_as",
                assetsRoot,
                false,
                defaultFile,
                Dialog.suffixFilter(suffix),
                file -> {
                    if (file == null || file.isDirectory()) return;
                    var projectFile = withSuffix(file, suffix);
                    if (!projectFile.exists()) {
                        onPicked.accept(projectFile);
                        return;
                    }
                    Dialog.showCheckBox("photon.convert_fx",
                            Component.translatable("photon.convert_fx.overwrite", projectFile.getName()),
                            overwrite -> {
                                if (overwrite) {
                                    onPicked.accept(projectFile);
                                }
                            })
                            .show(editor);
                }
        ).show(editor);
    }

    /** Runs a conversion and loads the resulting project into the editor. */
    private static void openConverted(Editor editor, File projectFile, Conversion conversion) {
        FXProjectConverter.Result result;
        try {
            result = conversion.run();
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to convert fx into {}", projectFile, e);
            showError(editor, "photon.convert_fx", e);
            return;
        }
        result.warnings().forEach(warning -> Photon.LOGGER.warn("fx conversion: {}", warning));
        // Loading onto the currently open project's own file closes that project first.
        var current = editor.getCurrentProjectFile();
        if (current != null && current.getAbsoluteFile().toPath().normalize()
                .equals(projectFile.getAbsoluteFile().toPath().normalize())) {
            editor.closeCurrentProject(false, null);
        }
        editor.loadProject(result.project(), projectFile);
        if (!result.warnings().isEmpty()) {
            notify(editor, "photon.convert_fx",
                    Component.translatable("photon.convert_fx.missing", result.warnings().size()));
        }
    }

    @FunctionalInterface
    private interface Conversion {
        FXProjectConverter.Result run() throws Exception;
    }

    /////////////////////////////////
    //***** Manage an fxpack ******//
    /////////////////////////////////

    private static void showManageFxPackDialog(Editor editor) {
        Dialog.showFileDialog(
                "photon.manage_fxpack",
                FXPacks.getFxPacksDir(),
                true,
                Dialog.suffixFilter(".fxpack"),
                file -> {
                    if (file == null || !file.isFile()) return;
                    showFxPackContents(editor, file);
                }
        ).show(editor);
    }

    /**
     * Lists the pack's fx with a convert button (opens the unpacked project for editing) and a
     * remove button each. The dialog rebuilds in place after a removal.
     */
    private static void showFxPackContents(Editor editor, File packFile) {
        var fxIds = listFx(editor, packFile);
        if (fxIds == null) return;
        var size = DialogSizeStore.get(PACK_CONTENTS_SIZE_KEY);
        float width = size != null ? size.x : PACK_CONTENTS_WIDTH;
        float height = size != null ? size.y : PACK_CONTENTS_HEIGHT;
        var dialog = new Dialog()
                .windowMode(
                        editor.getPositionX() + Math.max(0, (editor.getSizeWidth() - width) / 2),
                        editor.getPositionY() + Math.max(0, (editor.getSizeHeight() - height) / 2),
                        width, height
                )
                .rememberSize(PACK_CONTENTS_SIZE_KEY);
        dialog.setTitle(packFile.getName());
        // Resolution notices go above the list.
        var notices = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.gapAll(2);
        });
        var list = new ScrollerView();
        list.scrollerStyle(style -> style.mode(ScrollerMode.VERTICAL));
        list.layout(layout -> {
            layout.widthPercent(100);
            layout.flex(1);
        });
        var contents = new PackContents(editor, dialog, packFile, notices, list);
        contents.fill(fxIds);
        dialog.addContent(notices);
        dialog.addContent(list);
        dialog.addButton(new Button().setOnClick(e -> dialog.close())
                .setText("ldlib.gui.tips.confirm").addClass("__confirm-button__"));
        dialog.show(editor);
    }

    /** The mutable dialog state of one {@code manage_fxpack} run. */
    private record PackContents(Editor editor, Dialog dialog, File packFile,
                                UIElement notices, ScrollerView list) {

        void fill(List<ResourceLocation> fxIds) {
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
            notices.setDisplay(!notices.getChildren().isEmpty());
            list.clearAllScrollViewChildren();
            if (fxIds.isEmpty()) {
                list.addScrollViewChild(new Label().setText("photon.manage_fxpack.empty"));
            }
            fxIds.forEach(id -> list.addScrollViewChild(row(id)));
        }

        private UIElement row(ResourceLocation id) {
            var row = new UIElement().layout(layout -> {
                layout.widthPercent(100);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
            });
            // The unpacked project is named after the last path segment of the fx id.
            var name = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
            var label = new Label()
                    .setText(id.toString())
                    .textStyle(style -> style.textWrap(TextWrap.HOVER_ROLL))
                    .layout(layout -> layout.flex(1).minWidth(0));
            // Clip the label so a long id does not push its neighbours; the tooltip shows it in full.
            label.setOverflowVisible(false);
            label.style(style -> style.tooltips(Component.literal(id.toString())));
            return row.addChildren(
                    label,
                    ResourceDialogs.iconButton(Icons.IMPORT, "photon.manage_fxpack.convert", e ->
                            pickProjectFile(editor, name, projectFile -> {
                                dialog.close();
                                openConverted(editor, projectFile,
                                        () -> FXProjectConverter.convertPacked(packFile, id, projectFile));
                            })),
                    ResourceDialogs.iconButton(Icons.DELETE, "photon.manage_fxpack.remove", e -> confirmRemove(id))
            );
        }

        private void confirmRemove(ResourceLocation id) {
            Dialog.showCheckBox("photon.manage_fxpack",
                    Component.translatable("photon.manage_fxpack.remove_confirm", id.toString()),
                    remove -> {
                        if (!remove) return;
                        try {
                            FXPacks.removeFx(packFile, id);
                        } catch (Exception e) {
                            Photon.LOGGER.error("Failed to remove {} from {}", id, packFile, e);
                            showError(editor, "photon.manage_fxpack", e);
                            return;
                        }
                        var remaining = listFx(editor, packFile);
                        if (remaining == null) {
                            // The pack can no longer be read; the error was already reported.
                            dialog.close();
                            return;
                        }
                        fill(remaining);
                        dialog.focus();
                    })
                    .show(editor);
        }
    }

    /** {@code null} if the pack is unreadable — the error has already been reported. */
    @Nullable
    private static List<ResourceLocation> listFx(Editor editor, File packFile) {
        try {
            return FXPacks.listFx(packFile).stream()
                    .sorted(Comparator.comparing(ResourceLocation::toString))
                    .toList();
        } catch (Exception e) {
            Photon.LOGGER.error("Failed to read fx pack {}", packFile, e);
            showError(editor, "photon.manage_fxpack", e);
            return null;
        }
    }

    ////////////////////////////
    //***** Internals ********//
    ////////////////////////////

    /** Reports a failed pack operation, with a dedicated message when the pack is in use. */
    private static void showError(Editor editor, String key, Exception e) {
        var message = e instanceof FXPacks.PackInUseException
                ? Component.translatable("photon.fxpack.in_use")
                : Component.translatable("photon.fxpack.failed", String.valueOf(e.getMessage()));
        notify(editor, key, message);
    }

    /** @return {@code true} if writing under {@code id} would form a template cycle; the user is told. */
    private static boolean refuseCycle(Editor editor, FXProject project, ResourceLocation id) {
        var cycleAt = cycleThrough(project, id);
        if (cycleAt == null) return false;
        // Name both ends of the edge that closes the loop.
        notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.export_cycle",
                id.toString(), cycleAt.toString()));
        return true;
    }

    /**
     * The template that closes the cycle, or {@code null} if none of the project's fx instances
     * reaches {@code id}, directly or through their templates.
     */
    @Nullable
    public static ResourceLocation cycleThrough(FXProject project, ResourceLocation id) {
        for (var object : project.getFx().getFxData().objects()) {
            if (!(object instanceof FXInstanceObject instance) || instance.getFx() == null) continue;
            if (instance.getFx().equals(id)) return id;
            for (var reached : FXInstances.templates().closure(instance.getFx())) {
                if (reached.equals(id)) return instance.getFx();
            }
        }
        return null;
    }

    /** Opens the editable project behind a template, if its {@code .fx} file lies below assets. */
    public static void openSource(Editor editor, @Nullable ResourceLocation fx) {
        if (fx == null) return;
        var file = new File(LDLib2.getAssetsDir(), fx.getNamespace() + "/fx/" + fx.getPath() + ".fx");
        if (!file.isFile()) {
            notify(editor, "photon.fx_instance",
                    Component.translatable("photon.fx_instance.open_source.elsewhere", fx.toString()));
            return;
        }
        convertAndOpen(editor, file);
    }

    /** The whole flow for one {@code .fx} file: pick the project file, convert, open. */
    static void convertAndOpen(Editor editor, File file) {
        pickProjectFile(editor, baseName(file, ".fx"),
                projectFile -> openConverted(editor, projectFile,
                        () -> FXProjectConverter.convertFile(file, projectFile)));
    }

    /** Explains why a file cannot be embedded as an fx instance. */
    public static void notifyOutsideAssets(Editor editor, File file) {
        notify(editor, "photon.fx_instance", Component.translatable(
                FXInstanceEditing.isUnderFxFolder(file)
                        ? "photon.fx_instance.add_file.invalid_named"
                        : "photon.fx_instance.add_file.outside_named",
                file.getName()));
    }

    /** A single-message confirm dialog with a wrapping label. */
    static void notify(Editor editor, String titleKey, Component message) {
        var dialog = new Dialog();
        dialog.setTitle(titleKey);
        dialog.addContent(wrappedLabel(message));
        dialog.addButton(new Button().setOnClick(e -> dialog.close())
                .setText("ldlib.gui.tips.confirm").addClass("__confirm-button__"));
        dialog.show(editor);
    }

    /** Two notice sentences, joined translatably. */
    private static Component join(Component first, Component second) {
        return Component.translatable("photon.fxpack.join", first, second);
    }

    /** A translated line that wraps instead of clipping, at the width of a dialog body. */
    private static UIElement wrappedLabel(Component text) {
        return new Label()
                .textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true))
                .setText(text)
                .layout(layout -> layout.widthPercent(100));
    }

    private static File withSuffix(File file, String suffix) {
        return file.getName().endsWith(suffix) ? file : new File(file.getParentFile(), file.getName() + suffix);
    }

    static String baseName(File file, String suffix) {
        var name = file.getName();
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }
}
