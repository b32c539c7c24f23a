// Stand-in for the maker library's registry: named entries in insertion order, found by registry id.
package com.lowdragmc.lowdraglib2.registry;

import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LDLRegistry<T> implements Iterable<T> {
    private static final Map<String, LDLRegistry<?>> REGISTRIES = new ConcurrentHashMap<>();

    private final String id;
    private final Map<String, T> entries = new LinkedHashMap<>();
    private final Map<T, String> keys = new IdentityHashMap<>();

    /** Creates the registry and makes it findable by {@link #byId}; a second registry with the same id is refused. */
    public LDLRegistry(String id) {
        this.id = Objects.requireNonNull(id, "id");
        if (REGISTRIES.putIfAbsent(id, this) != null) {
            throw new IllegalArgumentException("Duplicate registry id: " + id);
        }
    }

    public String id() {
        return id;
    }

    /** Adds an entry; a name already used in this registry is refused. */
    public synchronized void register(String name, T value) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(value, "value");
        if (entries.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate name '" + name + "' in registry " + id);
        }
        entries.put(name, value);
        keys.putIfAbsent(value, name);
    }

    @Nullable
    public synchronized T get(String name) {
        return entries.get(name);
    }

    /** The name the given object (by identity) was registered under, or null. */
    @Nullable
    public synchronized String getKey(T value) {
        return keys.get(value);
    }

    /** The names, in registration order (a read-only view). */
    public Set<String> keys() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** The entries, in registration order (a read-only view). */
    public Collection<T> values() {
        return Collections.unmodifiableCollection(entries.values());
    }

    @Override
    public Iterator<T> iterator() {
        return values().iterator();
    }

    @Nullable
    public static LDLRegistry<?> byId(String id) {
        return REGISTRIES.get(id);
    }

    @Override
    public String toString() {
        return "LDLRegistry[" + id + ", " + entries.size() + " entries]";
    }
}
