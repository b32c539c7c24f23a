package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.gui.editor.resource.ResourceDialogs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The per-instance override list: what diverges from the source, kept out of the inspector's way.
 *
 * <p>Each modification names its field and offers Revert. Removed objects can be restored; local
 * additions are listed without an action.
 */
public final class FXInstanceOverridesDialog {

    private FXInstanceOverridesDialog() {
    }

    /** Opens the list of overrides an instance holds against its source. */
    public static void show(FXEditor editor, FXInstanceObject instance) {
        var instances = editor.instances;
        var placement = instance.getPlacement();
        if (placement == null) return;
        var record = instances.recordOf(instance);

        var dialog = new Dialog();
        dialog.overlay.layout(layout -> layout.width(260).maxWidthPercent(95));
        dialog.setTitle(Component.translatable("photon.fx_instance.overrides.title", instance.getName()).getString());

        var list = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.gapAll(2);
        });

        list.addChild(rolling(new Label().setText(Component.translatable(
            "photon.fx_instance.overrides.source", placement.fx() == null ? "?" : placement.fx().toString()))));

        var runtime = editor.runtime;
        var any = false;
        if (placement.isPlaced() && runtime != null) {
            for (var source : placement.template().objects()) {
                var sourceId = com.lowdragmc.photon.client.fx.instance.InstanceTags.id(source);
                if (sourceId == null) continue;
                var live = runtime.objects.get(com.lowdragmc.photon.client.fx.instance.InstanceIds.xor(instance.id(), sourceId));
                if (live == null) continue;
                var changes = record.modified().stream().filter(m -> m.target().equals(sourceId)).toList();
                // Group within one object by field: a raw persisted path is hard to read, so name
                // the field where we can, and let the tooltip carry the exact paths.
                if (changes.isEmpty()) continue;
                any = true;
                list.addChild(row(new Label().setText(Component.literal(live.getName()))
                        .textStyle(style -> style.textColor(0xFF8CB4FF)),
                    ResourceDialogs.iconButton(Icons.REPLAY, "photon.fx_instance.revert_object", e -> {
                        instances.revertObject(live);
                        reopen(editor, dialog, instance);
                    })));
                var rows = new LinkedHashMap<String, List<List<String>>>();
                for (var change : changes) {
                    rows.computeIfAbsent(describe(live, change.change().path()), k -> new ArrayList<>())
                        .add(change.change().path());
                }
                rows.forEach((name, paths) -> {
                    // The tooltip lists the exact paths behind the field name.
                    var label = new Label().setText(Component.literal("    " + name));
                    label.style(style -> style.tooltips(paths.stream()
                        .map(path -> Component.literal(String.join("/", path))).toArray(Component[]::new)));
                    list.addChild(row(label,
                        ResourceDialogs.iconButton(Icons.REPLAY, "photon.fx_instance.revert", e -> {
                            instances.revert(live, paths);
                            reopen(editor, dialog, instance);
                        })));
                });
            }

            for (var removed : record.removed()) {
                var source = placement.template().object(removed);
                if (source == null) continue;
                any = true;
                list.addChild(row(new Label().setText(Component.translatable(
                        "photon.fx_instance.overrides.removed", com.lowdragmc.photon.client.fx.instance.InstanceTags.name(source))),
                    ResourceDialogs.iconButton(Icons.REPLAY, "photon.fx_instance.restore", e -> {
                        instances.restoreRemoved(instance, removed);
                        reopen(editor, dialog, instance);
                    })));
            }

            for (var root : instances.addedTops(instance)) {
                any = true;
                list.addChild(new Label().setText(
                    Component.translatable("photon.fx_instance.overrides.added", root.getName())));
            }
        }

        // Cruft is not an override: an id the source never records has no field to diverge from,
        // so it gets its own line and its own cleanup instead of a Revert.
        var unused = instances.unusedOf(instance);
        if (!unused.isPristine()) {
            var cruft = unused.modified().size() + unused.removed().size() + unused.added().size();
            list.addChild(row(new Label().setText(
                    Component.translatable("photon.fx_instance.overrides.unused", cruft)),
                ResourceDialogs.iconButton(Icons.DELETE, "photon.fx_instance.remove_unused", e -> {
                    instances.removeUnused(instance);
                    reopen(editor, dialog, instance);
                })));
        }

        if (!any && unused.isPristine()) {
            list.addChild(new Label().setText("photon.fx_instance.overrides.none"));
        }

        var scroller = new ScrollerView();
        scroller.layout(layout -> {
            layout.widthPercent(100);
            layout.maxHeight(240);
        });
        scroller.addScrollViewChild(list);
        dialog.addContent(scroller);

        if (any) {
            dialog.addButton(new Button().setText("photon.fx_instance.revert_all").setOnClick(e -> {
                dialog.close();
                instances.revertAll(instance);
            }));
        }
        dialog.addButton(new Button().setOnClick(e -> dialog.close()).setText("ldlib.gui.tips.confirm").addClass("__confirm-button__"));
        dialog.show(editor);
    }

    /** Lets a line roll its full text on hover instead of cutting it off. */
    private static UIElement rolling(TextElement label) {
        label.textStyle(style -> style.textWrap(TextWrap.HOVER_ROLL));
        return label.layout(layout -> layout.widthPercent(100));
    }

    private static UIElement row(UIElement label, UIElement button) {
        var row = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW);
            layout.alignItems(dev.vfyjxf.taffy.style.AlignItems.CENTER);
            layout.gapAll(4);
        });
        // The label takes the free width beside the button.
        label.layout(layout -> layout.flex(1));
        if (label instanceof TextElement text) text.textStyle(style -> style.textWrap(TextWrap.HOVER_ROLL));
        return row.addChildren(label, button);
    }

    /**
     * A human label for the field a path edits, joined along the trail of names. Falls back to
     * the raw path where no name can be found.
     *
     * <p>Every step is checked rather than assumed, so a path that no longer matches the object
     * yields a raw path instead of an exception.
     */
    public static String describe(IFXObject object, List<String> path) {
        if (path.equals(FXInstanceInspector.ENABLED_PATH)) {
            return Component.translatable("photon.fx_object.enabled").getString();
        }
        var names = new ArrayList<String>();
        Object at = object;
        for (var segment : path) {
            if (at instanceof java.util.List<?> list) {
                int index;
                try {
                    index = Integer.parseInt(segment);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (index < 0 || index >= list.size()) break;
                names.add("#" + (index + 1));
                at = list.get(index);
                continue;
            }
            var field = at == null ? null : persistedField(at.getClass(), segment);
            if (field == null) break;
            var configurable = field.getAnnotation(com.lowdragmc.lowdraglib2.configurator.annotation.Configurable.class);
            if (configurable != null && configurable.showName() && !configurable.name().isEmpty()) {
                names.add(Component.translatable(configurable.name()).getString());
            }
            try {
                field.setAccessible(true);
                at = field.get(at);
            } catch (IllegalAccessException ignored) {
                break;
            }
        }
        return names.isEmpty() ? String.join("/", path) : String.join(" › ", names);
    }

    /** The persisted field with the given key, walking up the class hierarchy. */
    @Nullable
    private static java.lang.reflect.Field persistedField(Class<?> type, String key) {
        for (var c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (var field : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                if (key.equals(PersistedParser.persistedKey(field))) return field;
            }
        }
        return null;
    }

    private static void reopen(FXEditor editor, Dialog dialog, FXInstanceObject instance) {
        dialog.close();
        show(editor, instance);
    }
}
