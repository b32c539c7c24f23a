// Stand-in for the loader's config spec builder and its typed values, also kept as trees by section (as the config
// screen reads them); loaded from a TOML file (written with the defaults when absent), a value set is saved to it.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.neoforged.fml.config.IConfigSpec;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final UnmodifiableConfig spec, valueTree;
    @Nullable
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, UnmodifiableConfig spec, UnmodifiableConfig valueTree) {
        this.values = List.copyOf(values);
        this.spec = spec;
        this.valueTree = valueTree;
        values.forEach(value -> value.spec = this);
    }

    /** The specs of the values by their section path: a {@link ValueSpec} at each leaf. */
    public UnmodifiableConfig getSpec() { return spec; }

    /** The values by their section path: a {@link ConfigValue} at each leaf. */
    public UnmodifiableConfig getValues() { return valueTree; }

    /** What the config screen names a value by. */
    public record ValueSpec(@Nullable String translationKey) {}

    @Override
    public void load(Path file) {
        this.file = file;
        values.forEach(ConfigValue::reset);
        if (!Files.exists(file)) {
            save();
            return;
        }
        var read = TomlFormat.instance().createParser().parse(file, FileNotFoundAction.THROW_ERROR);
        for (var value : values) {
            Object raw = read.get(value.path);
            if (raw != null) value.read(raw);
        }
    }

    /** Writes every value to the config file (enums by name). */
    private void save() {
        if (file == null) return;
        var config = TomlFormat.newConfig(LinkedHashMap::new);
        for (var value : values) config.set(value.path, value.get() instanceof Enum<?> e ? e.name() : value.get());
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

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
            value.path = at;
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
        List<String> path = List.of();
        @Nullable
        ModConfigSpec spec;

        ConfigValue(T def) {
            this.def = def;
            this.value = def;
        }

        public T get() { return value; }

        /** Sets the value, as the config screen does, and saves it to the config file. */
        public void set(T value) {
            this.value = value;
            if (spec != null) spec.save();
        }

        void reset() { value = def; }

        /** Takes the value a config file holds. */
        @SuppressWarnings("unchecked")
        void read(Object raw) { value = (T) raw; }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def) { super(def); }

        @Override
        void read(Object raw) { super.read(((Number) raw).intValue()); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def) { super(def); }

        @Override
        void read(Object raw) { super.read(((Number) raw).doubleValue()); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T def) { super(def); }

        @Override
        void read(Object raw) { super.read(Enum.valueOf(get().getDeclaringClass(), raw.toString())); }
    }
}
