// Stand-in for the maker library's editable-object contract: builds inspector rows from @Configurable fields.
package com.lowdragmc.lowdraglib2.configurator;

import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public interface IConfigurable {
    /**
     * One row per non-static {@link Configurable} field, superclass fields first, named by
     * {@link Configurable#name()} or the field name: numbers, switches, texts and enum drop-downs edit the field; a
     * {@code subConfigurable} field holding an IConfigurable gets a nested group filled by that value; other types
     * get a row with the name only.
     */
    default void buildConfigurator(ConfiguratorGroup father) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> type = getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            chain.addFirst(type);
        }
        for (Class<?> type : chain) {
            for (Field field : type.getDeclaredFields()) {
                Configurable config = field.getAnnotation(Configurable.class);
                if (config == null || Modifier.isStatic(field.getModifiers())) continue;
                String name = config.name().isEmpty() ? field.getName() : config.name();
                Configurator row = ConfiguratorRows.forField(this, field, name, config);
                row.setSourceField(field);
                father.addConfigurator(row);
            }
        }
    }

    /** An object whose rows are made by the given builder. */
    static IConfigurable create(Consumer<ConfiguratorGroup> builder) {
        return new IConfigurable() {
            @Override
            public void buildConfigurator(ConfiguratorGroup father) {
                builder.accept(father);
            }
        };
    }
}
