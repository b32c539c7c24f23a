// Stand-in for the maker library's row factory: the row that edits one @Configurable field (a list gets a row per element).
package com.lowdragmc.lowdraglib2.configurator;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.configurator.ui.ArrayConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.BooleanConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.SelectorConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.StringConfigurator;
import org.joml.Vector3f;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class ConfiguratorRows {
    private ConfiguratorRows() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Configurator forField(Object owner, Field field, String name, Configurable config) {
        field.setAccessible(true);
        Supplier<Object> getter = () -> {
            try {
                return field.get(owner);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        Consumer<Object> setter = value -> {
            try {
                field.set(owner, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        Class<?> type = field.getType();
        Object value = getter.get();
        if (config.subConfigurable() && value instanceof IConfigurable sub) {
            var group = new ConfiguratorGroup(name);
            sub.buildConfigurator(group);
            return group;
        }
        if (type == boolean.class || type == Boolean.class) {
            return new BooleanConfigurator(name, () -> (Boolean) getter.get(), setter::accept, false, false);
        }
        if (type == String.class) {
            return new StringConfigurator(name, () -> (String) getter.get(), setter::accept, "", false);
        }
        if (type.isEnum()) {
            return new SelectorConfigurator(name, getter, setter, value, false, Arrays.asList(type.getEnumConstants()),
                    constant -> ((Enum<?>) constant).name());
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            var row = new NumberConfigurator(name, () -> (Number) getter.get(), number -> setter.accept(convert(number, type)),
                    (Number) value, false);
            ConfigNumber range = field.getAnnotation(ConfigNumber.class);
            if (range != null && range.range().length == 2) row.setRange(range.range()[0], range.range()[1]);
            return row;
        }
        if (value instanceof Vector3f vector) {
            var group = new ConfiguratorGroup(name);
            group.addConfigurator(new NumberConfigurator("x", () -> vector.x, n -> vector.x = n.floatValue(), vector.x, false));
            group.addConfigurator(new NumberConfigurator("y", () -> vector.y, n -> vector.y = n.floatValue(), vector.y, false));
            group.addConfigurator(new NumberConfigurator("z", () -> vector.z, n -> vector.z = n.floatValue(), vector.z, false));
            return group;
        }
        if (value instanceof List<?> list) {
            // one item row per element; an editable element gets its rows under its item
            return new ArrayConfiguratorGroup<>(name, (List<Object>) list, element -> {
                if (!(element instanceof IConfigurable sub)) return null;
                var group = new ConfiguratorGroup(name);
                sub.buildConfigurator(group);
                return group;
            });
        }
        if (value instanceof IConfigurable sub) {
            var group = new ConfiguratorGroup(name);
            sub.buildConfigurator(group);
            return group;
        }
        if (value == null) LDLib2.LOGGER.debug("No value for configurable field {}", field);
        return new Configurator(name);
    }

    private static Object convert(Number number, Class<?> type) {
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == long.class || type == Long.class) return number.longValue();
        if (type == double.class || type == Double.class) return number.doubleValue();
        if (type == short.class || type == Short.class) return number.shortValue();
        if (type == byte.class || type == Byte.class) return number.byteValue();
        return number.floatValue();
    }
}
