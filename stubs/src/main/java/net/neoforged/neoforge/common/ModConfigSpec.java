// Stand-in for the loader's config spec builder and its typed values, also kept as trees by section (as the config
// screen reads them); with no config file here, a loaded value is its default.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import net.neoforged.fml.config.IConfigSpec;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final UnmodifiableConfig spec, valueTree;

    private ModConfigSpec(List<ConfigValue<?>> values, UnmodifiableConfig spec, UnmodifiableConfig valueTree) {
        this.values = List.copyOf(values);
        this.spec = spec;
        this.valueTree = valueTree;
    }

    /** The specs of the values by their section path: a {@link ValueSpec} at each leaf. */
    public UnmodifiableConfig getSpec() { return spec; }

    /** The values by their section path: a {@link ConfigValue} at each leaf. */
    public UnmodifiableConfig getValues() { return valueTree; }

    /** What the config screen names a value by. */
    public record ValueSpec(@Nullable String translationKey) {}

    @Override
    public void resetToDefaults() { values.forEach(ConfigValue::reset); }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Config spec = tree(), valueTree = tree();
        private final List<String> path = new ArrayList<>();
        @Nullable
        private String translation;

        public Builder comment(String... lines) { return this; }

        /** The translation key of the next value's name. */
        public Builder translation(String key) {
            translation = key;
            return this;
        }

        /** Opens a section (a table of the config file). */
        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        /** A config that keeps its keys in the order they were defined, as the screen lists them. */
        private static Config tree() { return Config.of(java.util.LinkedHashMap::new, InMemoryFormat.withUniversalSupport()); }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            var at = new ArrayList<>(path);
            at.add(name);
            spec.set(at, new ValueSpec(translation));
            valueTree.set(at, value);
            values.add(value);
            translation = null;
            return value;
        }

        /** A whole number that a config file may set between {@code min} and {@code max}. */
        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(name, new IntValue(def));
        }

        /** A switch a config file may set. */
        public BooleanValue define(String name, boolean def) {
            return add(name, new BooleanValue(def));
        }

        /** A decimal number that a config file may set between {@code min} and {@code max}. */
        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(name, new DoubleValue(def));
        }

        /** One of an enum's values, by name in a config file. */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V def) {
            return add(name, new EnumValue<>(def));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values, spec, valueTree); }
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
