// Stand-in for the maker library's selector with a sub-group: picking a value writes it and rebuilds the group
// under the row for that value.
package com.lowdragmc.lowdraglib2.configurator.ui;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class ConfiguratorSelectorConfigurator<T> extends SelectorConfigurator<T> {
    public final ConfiguratorGroup container = new ConfiguratorGroup();
    private final BiConsumer<T, ConfiguratorGroup> buildFor;

    public ConfiguratorSelectorConfigurator(String name, Supplier<T> getter, Consumer<T> setter, T defaultValue, boolean forceUpdate,
                                            List<T> options, Function<T, String> mapping, BiConsumer<T, ConfiguratorGroup> buildFor) {
        super(name, getter, setter, defaultValue, forceUpdate, options, mapping);
        this.buildFor = buildFor;
        addChild(container);
        rebuild();
    }

    private void rebuild() {
        for (var row : List.copyOf(container.getConfigurators())) container.removeConfigurator(row);
        buildFor.accept(value, container);
    }

    @Override
    protected void onValueUpdatePassively(T newValue) {
        boolean changed = !java.util.Objects.equals(newValue, value);
        super.onValueUpdatePassively(newValue);
        if (changed && container != null) rebuild();
    }
}
