// Stand-in for the loader's config spec builder and its typed values; with no config file here, a loaded value is its default.
package net.neoforged.neoforge.common;

import net.neoforged.fml.config.IConfigSpec;

import java.util.ArrayList;
import java.util.List;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    @Override
    public void resetToDefaults() { values.forEach(ConfigValue::reset); }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String... lines) { return this; }

        public Builder translation(String key) { return this; }

        /** Opens a section (a table of the config file). */
        public Builder push(String name) { return this; }

        public Builder pop() { return this; }

        /** A whole number that a config file may set between {@code min} and {@code max}. */
        public IntValue defineInRange(String name, int def, int min, int max) {
            var value = new IntValue(def);
            values.add(value);
            return value;
        }

        /** A switch a config file may set. */
        public BooleanValue define(String name, boolean def) {
            var value = new BooleanValue(def);
            values.add(value);
            return value;
        }

        /** A decimal number that a config file may set between {@code min} and {@code max}. */
        public DoubleValue defineInRange(String name, double def, double min, double max) {
            var value = new DoubleValue(def);
            values.add(value);
            return value;
        }

        /** One of an enum's values, by name in a config file. */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V def) {
            var value = new EnumValue<>(def);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> {
        private final T def;
        private T value;

        ConfigValue(T def) {
            this.def = def;
            this.value = def;
        }

        public T get() { return value; }

        /** Sets the value, as the config screen does. */
        public void set(T value) { this.value = value; }

        void reset() { value = def; }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def) { super(def); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def) { super(def); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T def) { super(def); }
    }
}
