// Stand-in for the maker library's list editor: a group with one item row per element of a list, each item
// wrapping the row that edits its element.
package com.lowdragmc.lowdraglib2.configurator.ui;

import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.function.Function;

public class ArrayConfiguratorGroup<T> extends ConfiguratorGroup {
    /** The row of one element: the element and the row that edits it. */
    public class ItemConfigurator extends Configurator {
        public final T object;
        @Nullable
        public final Configurator inner;

        public ItemConfigurator(T object, @Nullable Configurator inner) {
            this.object = object;
            this.inner = inner;
            addClass("__array_item__");
            if (inner != null) addChild(inner);
        }
    }

    /** One item per element of {@code list}, its row made by {@code rowOf} (null for none). */
    public ArrayConfiguratorGroup(String name, List<T> list, Function<T, @Nullable Configurator> rowOf) {
        super(name);
        for (T element : list) addConfigurator(new ItemConfigurator(element, rowOf.apply(element)));
    }
}
