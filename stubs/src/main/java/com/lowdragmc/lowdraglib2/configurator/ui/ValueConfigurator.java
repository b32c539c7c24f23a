// Stand-in for the maker library's editor row bound to a value through a getter and a setter. A written value
// is announced to the rows' holders (a "configuratorChanged" event with the old and new value), so an inspector
// can record it in the history; each tick the row shows the current value.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.Objects;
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
        addEventListener("tick", e -> {
            T now = getter.get();
            if (!Objects.equals(now, value)) onValueUpdatePassively(now == null ? defaultValue : now);
        });
    }

    public T getValue() { return value; }

    /** Takes a value from outside the row (a drop, a pick, the object) without writing it. */
    protected void onValueUpdatePassively(T newValue) { this.value = newValue; }

    /** Writes the row's value through the setter, and announces the change with how to undo it. */
    protected void updateValue() {
        T old = getter.get();
        T now = value;
        setter.accept(now);
        if (Objects.equals(old, now) && !forceUpdate) return;
        var event = new UIEvent("configuratorChanged", this);
        event.data = EditAction.of(() -> { setter.accept(now); onValueUpdatePassively(now); },
                () -> { setter.accept(old); onValueUpdatePassively(old); });
        bubble(event);
    }
}
