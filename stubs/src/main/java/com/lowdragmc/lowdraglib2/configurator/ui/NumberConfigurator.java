// Stand-in for the maker library's number row: a text field; a committed number (clamped to the range) is written.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class NumberConfigurator extends ValueConfigurator<Number> {
    public final TextField field = new TextField();
    @Nullable
    private Number min, max;

    public NumberConfigurator(String name, Supplier<Number> getter, Consumer<Number> setter, Number defaultValue, boolean forceUpdate) {
        super(name, getter, setter, defaultValue, forceUpdate);
        field.layout(layout -> layout.flex(1));
        field.addClass("__number_field__");
        field.setText(format(value), false);
        field.setTextResponder(text -> {
            Number parsed = parse(text);
            if (parsed == null) {
                field.setText(format(value), false);
                return;
            }
            value = parsed;
            field.setText(format(parsed), false);
            updateValue();
        });
        line.addChild(field);
    }

    public NumberConfigurator setRange(Number min, Number max) {
        this.min = min;
        this.max = max;
        return this;
    }

    @Nullable
    private Number parse(String text) {
        try {
            double number = Double.parseDouble(text.trim());
            if (min != null) number = Math.max(min.doubleValue(), number);
            if (max != null) number = Math.min(max.doubleValue(), number);
            return switch (defaultValue) {
                case Integer i -> (int) Math.round(number);
                case Long l -> Math.round(number);
                case Float f -> (float) number;
                default -> number;
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String format(Number number) {
        return number.toString().replaceAll("\\.0$", "");
    }

    @Override
    protected void onValueUpdatePassively(Number newValue) {
        super.onValueUpdatePassively(newValue);
        if (!field.isEditing()) field.setText(format(newValue), false);
    }
}
