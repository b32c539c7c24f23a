// Stand-in for the game's block-state property: a name and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Equality is identity here; the game's Property compares value class and name.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public static <E extends Enum<E>> Property<E> create(String name, Class<E> type) {
        return new Property<>(name, List.of(type.getEnumConstants()));
    }

    public static Property<Boolean> bool(String name) { return new Property<>(name, List.of(false, true)); }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    @Override
    public String toString() { return name; }
}
