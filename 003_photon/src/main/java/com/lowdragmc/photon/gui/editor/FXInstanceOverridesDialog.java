/*
 * Builds and shows a dialog listing what an instance changes relative to its source FX, drawn from
 * its InstanceRecord. Template objects are matched to live runtime objects through InstanceIds.xor
 * of the instance and source ids. The dialog then lists per-object and per-path edits with revert
 * buttons, removed objects with restore buttons, added tops, and a count of unused record entries.
 * Each button applies its edit and then calls reopen, which closes the dialog and builds a fresh
 * one from the new state.
 */
package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.instance.InstanceRecord;
import com.lowdragmc.photon.client.fx.instance.InstanceTags;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.gui.editor.resource.ResourceDialogs;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import net.minecraft.network.chat.Component;

/**
 * "What this instance overrides relative to its source FX": the instance's
 * {@link InstanceRecord} rendered as human lines - one per changed object and per
 * deviating param (path text), one per removed object, each with a revert button -
 * the added tops, an everything-revert, and a remove-unused button when the unused
 * record is not pristine.
 */
public final class FXInstanceOverridesDialog {

    private FXInstanceOverridesDialog() {
    }

    public static void show(FXEditor editor, FXInstanceObject instance) {
        var instances = editor.instances;
        var placement = instance.getPlacement();
        // With no placement, no dialog is shown at all.
        if (placement == null) return;
        var record = instances.recordOf(instance);

        var dialog = new Dialog();
        dialog.overlay.layout(layout -> layout.width(260).maxWidthPercent(95));
        dialog.setTitle(Component.translatable("photon.fx_instance.overrides.title", instance.getName()).getString());

        var list = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.gapAll(2);
        });
        list.addChild(rolling(new Label().setText(Component.translatable("photon.fx_instance.overrides.source",
                placement.fx() == null ? "?" : placement.fx().toString()))));
        var runtime = editor.runtime;
        // Becomes true once any object, removal or added top is listed; it gates the "none" line
        // and the "Revert all" button.
        var any = false;
        // Without a placed source or a running runtime, only the source line, the unused line and
        // possibly "none" appear.
        if (placement.isPlaced() && runtime != null) {
            for (var source : placement.template().objects()) {
                var sid = InstanceTags.id(source);
                if (sid == null) continue;
                // The live counterpart's id is the instance id xor-ed with the source object's id;
                // sources with no live object are skipped.
                var live = runtime.objects.get(InstanceIds.xor(instance.id(), sid));
                if (live == null) continue;
                // Only modifications targeting this source id belong to this object, and objects
                // without any are left out.
                var changes = record.modified().stream().filter(edit -> edit.target().equals(sid)).toList();
                if (changes.isEmpty()) continue;
                any = true;
                list.addChild(row(new Label().setText(Component.literal(live.getName()))
                                .textStyle(style -> style.textColor(FXInstanceStyle.PLACED_COLOR)),
                        ResourceDialogs.iconButton(Icons.REPLAY, "photon.fx_instance.revert_object", e -> {
                            instances.revertObject(live);
                            reopen(editor, dialog, instance);
                        })));
                for (var edit : changes) {
                    // Each edit's path is captured before its button lambda, so each button
                    // reverts its own path.
                    var path = edit.change().path();
                    list.addChild(row(new Label().setText(Component.literal("    " + edit.change().describePath())),
                            ResourceDialogs.iconButton(Icons.REPLAY, "photon.fx_instance.revert", e -> {
                                instances.revert(live, path);
                                reopen(editor, dialog, instance);
                            })));
                }
            }
            for (var removed : record.removed()) {
                var source = placement.template().object(removed);
                if (source == null) continue;
                any = true;
                list.addChild(row(new Label().setText(Component.translatable(
                                "photon.fx_instance.overrides.removed", InstanceTags.name(source))),
                        ResourceDialogs.iconButton(Icons.REPLAY, "photon.fx_instance.restore", e -> {
                            instances.restoreRemoved(instance, removed);
                            reopen(editor, dialog, instance);
                        })));
            }
            // Added tops are listed for information only, with no button.
            for (var added : instances.addedTops(instance)) {
                any = true;
                list.addChild(new Label().setText(Component.translatable(
                        "photon.fx_instance.overrides.added", added.getName())));
            }
        }
        var unused = instances.unusedOf(instance);
        // The shown count is the total of the unused record's modified, removed and added entries.
        if (!unused.isPristine()) {
            list.addChild(row(new Label().setText(Component.translatable("photon.fx_instance.overrides.unused",
                            unused.modified().size() + unused.removed().size() + unused.added().size())),
                    ResourceDialogs.iconButton(Icons.DELETE, "photon.fx_instance.remove_unused", e -> {
                        instances.removeUnused(instance);
                        reopen(editor, dialog, instance);
                    })));
        }
        // "None" appears only when nothing was listed and the unused record is pristine.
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
            // This button closes the dialog without reopening it.
            dialog.addButton(new Button().setText("photon.fx_instance.revert_all").setOnClick(e -> {
                dialog.close();
                instances.revertAll(instance);
            }));
        }
        dialog.addButton(new Button().setOnClick(e -> dialog.close()).setText("ldlib.gui.tips.confirm")
                .addClass("__confirm-button__"));
        dialog.show(editor);
    }

    /**
     * Text wider than the full-width row rolls on hover instead of wrapping.
     */
    private static UIElement rolling(TextElement label) {
        label.textStyle(style -> style.textWrap(TextWrap.HOVER_ROLL));
        return label.layout(layout -> layout.widthPercent(100));
    }

    /**
     * The label takes the remaining width through flex 1, leaving the button at its own size on
     * the right. Only text labels get hover-roll.
     */
    private static UIElement row(UIElement label, UIElement button) {
        var row = new UIElement().layout(layout -> {
            layout.widthPercent(100);
            layout.flexDirection(FlexDirection.ROW);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(4);
        });
        label.layout(layout -> layout.flex(1));
        if (label instanceof TextElement text) {
            text.textStyle(style -> style.textWrap(TextWrap.HOVER_ROLL));
        }
        return row.addChildren(label, button);
    }

    /**
     * The dialog is closed before a new one is shown, and the new one re-reads the record, so the
     * lists reflect the edit just made.
     */
    private static void reopen(FXEditor editor, Dialog dialog, FXInstanceObject instance) {
        dialog.close();
        show(editor, instance);
    }
}
