// Stand-in for the maker library's editor row bound to a value through a getter and a setter.
package com.lowdragmc.lowdraglib2.configurator.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ValueConfigurator<T> extends Configurator {
    protected final Supplier<T> getter;
    protected final Consumer<T> setter;
    protected final T defaultValue;
    protected final boolean forceUpdate;
    protected T value;

    public ValueConfigurator(String name, Supplier<T> getter, Consumer<T> setter, T defaultValue, boolean forceUpdate) {
        super(name);
        this.getter = getter;
        this.setter = setter;
        this.defaultValue = defaultValue;
        this.forceUpdate = forceUpdate;
        T current = getter.get();
        this.value = current == null ? defaultValue : current;
    }

    public T getValue() { return value; }

    /** Takes a value from outside the row (a drop, a pick) without writing it yet. */
    protected void onValueUpdatePassively(T newValue) { this.value = newValue; }

    /** Writes the row's value through the setter. */
    protected void updateValue() { setter.accept(value); }
}
