// Stand-in for the game's registry: ids to values, plus named tags.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.*;
import java.util.stream.Stream;

/**
 * Maps ids to values in registration order, with an identity map back to ids and tags bound as
 * lists of direct holders.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * A second registration of an id throws, but unlike the game's registries this one never
     * freezes.
     */
    public <V extends T> V register(Identifier id, V value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        byValue.put(value, id);
        return value;
    }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    public Identifier getKey(T value) { return byValue.get(value); }

    public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    public void bindTag(TagKey<T> tag, List<T> values) {
        tags.put(tag, values.stream().map(Holder::direct).toList());
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }

    public Stream<TagKey<T>> listTagIds() { return tags.keySet().stream(); }

    @Override
    public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
}
