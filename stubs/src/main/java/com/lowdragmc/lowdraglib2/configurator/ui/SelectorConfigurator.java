// Stand-in for the maker library's drop-down row: a click lists the options; picking one writes it.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import net.minecraft.network.chat.Component;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class SelectorConfigurator<T> extends ValueConfigurator<T> {
    protected final List<T> options;
    protected final Function<T, String> mapping;
    protected final Label selected = new Label();

    public SelectorConfigurator(String name, Supplier<T> getter, Consumer<T> setter, T defaultValue, boolean forceUpdate,
                                List<T> options, Function<T, String> mapping) {
        super(name, getter, setter, defaultValue, forceUpdate);
        this.options = options;
        this.mapping = mapping;
        selected.addClass("__selector__");
        selected.setText(Component.translatable(mapping.apply(value)));
        selected.addEventListener("click", e -> {
            if (e.button != 0) return;
            e.stopPropagation();
            var menu = TreeBuilder.Menu.start();
            for (T option : options) menu.leaf(mapping.apply(option), () -> pick(option));
            Menu.open(this, selected.getPositionX(), selected.getPositionY() + selected.getSizeHeight(), menu);
        });
        line.addChild(selected);
    }

    protected void pick(T option) {
        onValueUpdatePassively(option);
        updateValue();
    }

    @Override
    protected void onValueUpdatePassively(T newValue) {
        super.onValueUpdatePassively(newValue);
        selected.setText(Component.translatable(mapping.apply(newValue)));
    }
}
