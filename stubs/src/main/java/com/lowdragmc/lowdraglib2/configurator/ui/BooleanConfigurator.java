// Stand-in for the maker library's switch row: a click flips the value and writes it.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class BooleanConfigurator extends ValueConfigurator<Boolean> {
    private final Label toggle = new Label();

    public BooleanConfigurator(String name, Supplier<Boolean> getter, Consumer<Boolean> setter, Boolean defaultValue, boolean forceUpdate) {
        super(name, getter, setter, defaultValue, forceUpdate);
        toggle.addClass("__switch__");
        toggle.setText(String.valueOf(value), false);
        toggle.addEventListener("click", e -> {
            if (e.button != 0) return;
            e.stopPropagation();
            value = !value;
            toggle.setText(String.valueOf(value), false);
            updateValue();
        });
        line.addChild(toggle);
    }

    @Override
    protected void onValueUpdatePassively(Boolean newValue) {
        super.onValueUpdatePassively(newValue);
        toggle.setText(String.valueOf(newValue), false);
    }
}
