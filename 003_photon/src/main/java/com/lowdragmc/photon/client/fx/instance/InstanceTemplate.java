package com.lowdragmc.photon.client.fx.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable baked form of an effect's data, with its id, parent and children indexes
 * precomputed.
 */
public final class InstanceTemplate {

    private final Identifier id;
    private final List<CompoundTag> objects;
    @Nullable
    private final CompoundTag timeline;
    private final Set<Identifier> dependencies;

    private final Map<UUID, CompoundTag> byId = new LinkedHashMap<>();
    private final Map<UUID, UUID> parentOf = new HashMap<>();
    private final Map<UUID, List<UUID>> childrenOf = new HashMap<>();

    /** Orphans included: a parent that does not resolve is treated as {@link InstanceIds#ROOT}. */
    public InstanceTemplate(Identifier id, List<CompoundTag> objects, @Nullable CompoundTag timeline,
                            Set<Identifier> dependencies) {
        this.id = id;
        this.objects = List.copyOf(objects);
        this.timeline = timeline;
        this.dependencies = Collections.unmodifiableSet(new LinkedHashSet<>(dependencies));

        for (var object : this.objects) {
            var objectId = InstanceTags.id(object);
            if (objectId != null && !byId.containsKey(objectId)) {
                byId.put(objectId, object);
            }
        }
        var listed = new HashMap<UUID, List<UUID>>();
        for (var entry : byId.entrySet()) {
            var parent = InstanceTags.parent(entry.getValue());
            parentOf.put(entry.getKey(), parent != null && byId.containsKey(parent) ? parent : InstanceIds.ROOT);
            listed.put(entry.getKey(), InstanceTags.children(entry.getValue()));
        }
        // Break parent cycles: the first object seen twice on a chain is re-parented to the root.
        for (var start : byId.keySet()) {
            var seen = new HashSet<UUID>();
            var at = start;
            while (!InstanceIds.ROOT.equals(at) && seen.add(at)) {
                at = parentOf.get(at);
            }
            if (!InstanceIds.ROOT.equals(at)) {
                parentOf.put(at, InstanceIds.ROOT);
            }
        }

        // Bucket children in file order, then order each bucket by the parent's saved children list
        var unordered = new LinkedHashMap<UUID, List<UUID>>();
        for (var child : byId.keySet()) {
            unordered.computeIfAbsent(parentOf.get(child), key -> new ArrayList<>()).add(child);
        }
        unordered.forEach((parent, children) ->
                childrenOf.put(parent, List.copyOf(childOrder(children, listed.getOrDefault(parent, List.of())))));
    }

    /**
     * Orders children by where their id sits in the saved children list; ids the list
     * omits go last and, the sort being stable, keep their given order.
     */
    static List<UUID> childOrder(List<UUID> children, List<UUID> saved) {
        var sorted = new ArrayList<>(children);
        sorted.sort(Comparator.comparingInt(child -> rank(saved, child)));
        return sorted;
    }

    private static int rank(List<UUID> saved, UUID child) {
        int index = saved.indexOf(child);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    public Identifier id() {
        return id;
    }

    public List<CompoundTag> objects() {
        return objects;
    }

    @Nullable
    public CompoundTag timeline() {
        return timeline;
    }

    public Set<Identifier> dependencies() {
        return dependencies;
    }

    public Set<UUID> ids() {
        return byId.keySet();
    }

    public boolean contains(UUID id) {
        return byId.containsKey(id);
    }

    /** An object's compound — shared, callers must not mutate it. */
    @Nullable
    public CompoundTag object(UUID id) {
        return byId.get(id);
    }

    public UUID parent(UUID id) {
        return parentOf.getOrDefault(id, InstanceIds.ROOT);
    }

    public List<UUID> children(UUID id) {
        return childrenOf.getOrDefault(id, List.of());
    }

    /**
     * Maps ROOT to the instance id and every object id to its xor with the instance id.
     */
    public Map<UUID, UUID> idMap(UUID instance) {
        var map = new HashMap<UUID, UUID>(byId.size() * 2 + 1);
        map.put(InstanceIds.ROOT, instance);
        for (var objectId : byId.keySet()) {
            map.put(objectId, InstanceIds.xor(instance, objectId));
        }
        return map;
    }

    /** Equal id, objects and timeline. */
    public boolean sameContent(InstanceTemplate other) {
        return id.equals(other.id) && objects.equals(other.objects)
                && Objects.equals(timeline, other.timeline);
    }

    @Override
    public String toString() {
        return "InstanceTemplate(" + id + ", " + objects.size() + " objects)";
    }
}
