// Stand-in for the loader's config spec builder and its typed values.
package net.neoforged.neoforge.common;

import net.neoforged.fml.config.IConfigSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    public List<ConfigValue<?>> values() { return values; }

    @Override
    public void resetToDefaults() { values.forEach(ConfigValue::reset); }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String... lines) { return this; }

        public Builder translation(String key) { return this; }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return p;
        }

        public BooleanValue define(String name, boolean def) { return add(new BooleanValue(pathOf(name), def)); }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(pathOf(name), def, v -> v >= min && v <= max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(pathOf(name), def, v -> v >= min && v <= max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) { return add(new EnumValue<>(pathOf(name), def)); }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T def;
        private final Predicate<T> valid;
        private T value;

        ConfigValue(List<String> path, T def, Predicate<T> valid) {
            this.path = List.copyOf(path);
            this.def = def;
            this.valid = valid;
            this.value = def;
        }

        public List<String> getPath() { return path; }

        public T get() { return value; }

        public T getDefault() { return def; }

        public void set(T value) {
            if (!valid.test(value)) throw new IllegalArgumentException(String.join(".", path) + ": " + value + " is out of range");
            this.value = value;
        }

        void reset() { value = def; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def) { super(path, def, v -> v != null); }

        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, Predicate<Integer> valid) { super(path, def, valid); }

        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, Predicate<Double> valid) { super(path, def, valid); }

        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, E def) { super(path, def, v -> v != null); }
    }
}
