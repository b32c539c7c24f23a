/*
 * Holds the role colors used for instance rows and headers, and a dialog that lets the user search
 * registered FX ids and pick one to replace an instance's source.
 */
package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.configurator.ui.SearchComponentConfigurator;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.photon.client.fx.FXHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Shared instance-UI vocabulary: the role colors and the "replace the source FX" picker. */
public final class FXInstanceStyle {
    /** The accent of objects an instance places: rows and headers. */
    public static final int PLACED_COLOR = 0xFF8CB4FF;
    /** The red of references that resolve to nothing. */
    public static final int MISSING_COLOR = 0xFFFF6B6B;

    private FXInstanceStyle() {
    }

    /** Picks a registered FX; {@code onPicked} gets its id. */
    public static void pickFx(FXEditor editor, Consumer<Identifier> onPicked) {
        // The candidate ids are collected once, when the picker opens.
        var candidates = new ArrayList<String>();
        FXHelper.listAllFX().forEach(id -> candidates.add(id.toString()));
        // A one-element array lets the getter, setter and confirm lambdas share the current
        // choice.
        var chosen = new String[]{""};

        var dialog = new Dialog();
        dialog.overlay.layout(layout -> layout.width(240).maxWidthPercent(95));
        dialog.setTitle("photon.fx_instance.pick");
        var content = new UIElement().layout(layout -> layout.widthPercent(100));
        content.addChild(new SearchComponentConfigurator<String>("photon.fx_instance.pick.fx",
                () -> chosen[0], value -> chosen[0] = value == null ? "" : value, "", true,
                (word, find) -> {
                    // Matching is a case-insensitive substring test, and it stops early once the
                    // current thread is interrupted.
                    var search = word.toLowerCase(Locale.ROOT);
                    for (var candidate : candidates) {
                        if (Thread.currentThread().isInterrupted()) return;
                        if (candidate.toLowerCase(Locale.ROOT).contains(search)) find.accept(candidate);
                    }
                }, value -> value,
                UIElementProvider.text(value -> Component.literal(value == null || value.isEmpty() ? "---" : value))));
        dialog.addContent(content);
        dialog.addButton(new Button().setOnClick(e -> {
            // An empty choice or an unparseable id yields null. The dialog closes either way, but
            // onPicked runs only with a parsed id.
            var id = chosen[0].isEmpty() ? null : Identifier.tryParse(chosen[0]);
            dialog.close();
            if (id != null) onPicked.accept(id);
        }).setText("ldlib.gui.tips.confirm").addClass("__confirm-button__"));
        dialog.addButton(new Button().setText("ldlib.gui.tips.cancel").setOnClick(e -> dialog.close()));
        dialog.show(editor);
    }
}
