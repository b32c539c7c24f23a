// Stand-in for the maker library's text row: a committed text is written.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class StringConfigurator extends ValueConfigurator<String> {
    public final TextField field = new TextField();

    public StringConfigurator(String name, Supplier<String> getter, Consumer<String> setter, String defaultValue, boolean forceUpdate) {
        super(name, getter, setter, defaultValue, forceUpdate);
        field.layout(layout -> layout.flex(1));
        field.setText(value, false);
        field.setTextResponder(text -> {
            value = text;
            updateValue();
        });
        line.addChild(field);
    }

    @Override
    protected void onValueUpdatePassively(String newValue) {
        super.onValueUpdatePassively(newValue);
        if (!field.isEditing()) field.setText(newValue, false);
    }
}
