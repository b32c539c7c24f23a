// Stand-in for the maker library's inspector: shows an object's rows; a row's edit goes into the editor's history.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

public class InspectorView extends ScrollerView {
    private final HistoryView history;
    @Nullable
    private IConfigurable inspected;
    @Nullable
    private Runnable onChange;

    public InspectorView(HistoryView history) {
        this.history = history;
        setId("editor.view.inspector");
        addClass("__inspector_view__");
        addEventListener("configuratorChanged", e -> {
            e.stopPropagation();
            if (!(e.data instanceof EditAction change) || !(e.target instanceof Configurator row)) return;
            var changed = onChange;
            // The row has written the value already; the entry's redo writes it again.
            history.pushHistory(Component.translatable("ldlib.gui.editor.inspector.edit", row.label.getText()), EditAction.of(
                    () -> { change.redo(); if (changed != null) changed.run(); },
                    () -> { change.undo(); if (changed != null) changed.run(); }));
        });
    }

    public ConfiguratorGroup inspect(IConfigurable configurable) { return inspect(configurable, null, null); }

    /** Shows the object's rows (then lets {@code afterBuild} add to them); {@code onChange} runs after each edit. */
    public ConfiguratorGroup inspect(IConfigurable configurable, @Nullable Consumer<ConfiguratorGroup> afterBuild, @Nullable Runnable onChange) {
        clear();
        this.inspected = configurable;
        this.onChange = onChange;
        var group = new ConfiguratorGroup();
        configurable.buildConfigurator(group);
        if (afterBuild != null) afterBuild.accept(group);
        addScrollViewChild(group);
        return group;
    }

    @Nullable
    public IConfigurable getInspected() { return inspected; }

    public void clear() {
        inspected = null;
        onChange = null;
        clearAllScrollViewChildren();
    }
}
