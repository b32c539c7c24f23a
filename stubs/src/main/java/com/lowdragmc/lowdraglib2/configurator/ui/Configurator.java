// Stand-in for the maker library's editor row: a named row of an inspector; a right click opens the context menu
// its contributors (and those of the rows around it) fill.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import dev.vfyjxf.taffy.style.FlexDirection;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Configurator extends UIElement {
    public final TextElement label = new Label();
    /** The row's line: the label, then the value. */
    protected final UIElement line = new UIElement();
    protected String name;
    private final List<BiConsumer<Configurator, TreeBuilder.Menu>> menuContributors = new ArrayList<>();
    private boolean overridden;
    @Nullable
    private Field sourceField;

    public Configurator() {
        this("");
    }

    public Configurator(String name) {
        this.name = name;
        addClass("__configurator__");
        line.layout(layout -> layout.flexDirection(FlexDirection.ROW).gapAll(4));
        label.addClass("__configurator_label__");
        if (!name.isEmpty()) label.setText(Component.translatable(name));
        line.addChild(label);
        addChild(line);
        addEventListener("mouseDown", e -> {
            if (e.button != 1) return;
            e.stopPropagation();
            var menu = TreeBuilder.Menu.start();
            for (Configurator at = this; at != null; at = at.getFirstAncestorOfType(Configurator.class)) {
                for (var contributor : at.menuContributors) contributor.accept(this, menu);
            }
            Menu.open(this, e.x, e.y, menu);
        });
    }

    public String getName() { return name; }

    public void setLabel(Component text) { label.setText(text); }

    public void addMenuContributor(BiConsumer<Configurator, TreeBuilder.Menu> contributor) { menuContributors.add(contributor); }

    public void setOverridden(boolean overridden) {
        this.overridden = overridden;
        if (overridden) addClass("__overridden__"); else removeClass("__overridden__");
    }

    public boolean isOverridden() { return overridden; }

    @Nullable
    public Field getSourceField() { return sourceField; }

    public void setSourceField(@Nullable Field field) { this.sourceField = field; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + name + "]"; }
}
