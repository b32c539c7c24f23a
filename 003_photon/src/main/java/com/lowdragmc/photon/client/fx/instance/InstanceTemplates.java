package com.lowdragmc.photon.client.fx.instance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The lookup, cache, dependency graph and cycle detection of template baking. The
 * recursion itself lives in {@link InstanceBaker}.
 */
public final class InstanceTemplates implements InstanceBaker.Templates {

    /** Reads a raw effect file, or null when it is missing. */
    @FunctionalInterface
    public interface Source {
        @Nullable
        CompoundTag read(Identifier id);
    }

    @FunctionalInterface
    public interface Canonicalizer {
        CompoundTag apply(CompoundTag object);
    }

    @FunctionalInterface
    public interface Reporter {
        void report(String problem);
    }

    private final Source source;
    private final Canonicalizer canonicalizer;
    private final Reporter reporter;

    private final Map<Identifier, InstanceTemplate> cache = new HashMap<>();
    /** dependency -> the ids that read it. */
    private final Map<Identifier, Set<Identifier>> dependents = new HashMap<>();

    /** In-flight bakes, in order. */
    private final List<Identifier> baking = new ArrayList<>();
    /** Ids found on a cycle while baking; their templates are not cached. */
    private final Set<Identifier> onCycle = new HashSet<>();

    /** Problems already reported, so each is reported only once. */
    private final Set<String> reported = new HashSet<>();

    public InstanceTemplates(Source source, Canonicalizer canonicalizer, Reporter reporter) {
        this.source = source;
        this.canonicalizer = canonicalizer;
        this.reporter = reporter;
    }

    @Override
    public synchronized InstanceBaker.Lookup lookup(Identifier id) {
        var at = baking.indexOf(id);
        if (at >= 0) {
            var cycle = new ArrayList<>(baking.subList(at, baking.size()));
            onCycle.addAll(cycle);
            cycle.add(id);
            return new InstanceBaker.Cyclic(List.copyOf(cycle));
        }

        var cached = cache.get(id);
        if (cached != null) {
            // A cached template that depends on something still being baked closes a cycle.
            for (int i = 0; i < baking.size(); i++) {
                if (cached.dependencies().contains(baking.get(i))) {
                    var cycle = new ArrayList<>(baking.subList(i, baking.size()));
                    onCycle.addAll(cycle);
                    cycle.add(id);
                    cycle.add(baking.get(i));
                    return new InstanceBaker.Cyclic(List.copyOf(cycle));
                }
            }
            return new InstanceBaker.Found(cached);
        }

        var raw = source.read(id);
        if (raw == null) {
            return InstanceBaker.MISSING;
        }
        baking.add(id);
        InstanceBaker.Result result;
        try {
            result = InstanceBaker.bake(raw, this);
        } finally {
            baking.removeLast();
        }
        result.problems().forEach(problem -> report(id + ": " + problem));
        noteDependencies(id, InstanceBaker.directSources(raw));

        // Every baked object is canonicalized before it enters the template.
        var objects = new ArrayList<CompoundTag>();
        for (var object : InstanceTags.objects(result.fxData())) {
            objects.add(canonicalizer.apply(object));
        }
        var timeline = raw.getCompound(InstanceTags.TIMELINE).isPresent()
                ? raw.getCompoundOrEmpty(InstanceTags.TIMELINE).copy() : null;
        var template = new InstanceTemplate(id, objects, timeline, result.dependencies());
        // A template baked on a cycle is returned but not cached.
        if (!onCycle.remove(id)) {
            cache.put(id, template);
        }
        return new InstanceBaker.Found(template);
    }

    /**
     * Bakes fxData with the given ids marked as in flight, so references back to them are
     * reported as cycles.
     */
    public synchronized InstanceBaker.Result bake(java.util.Collection<Identifier> as, CompoundTag fxData) {
        var pushed = new ArrayList<Identifier>();
        for (var id : as) {
            if (!baking.contains(id)) {
                baking.add(id);
                pushed.add(id);
            }
        }
        try {
            return InstanceBaker.bake(fxData, this);
        } finally {
            baking.removeAll(pushed);
            pushed.forEach(onCycle::remove);
            // noted even when the bake fails
            for (var id : as) {
                noteDependencies(id, InstanceBaker.directSources(fxData));
            }
        }
    }

    /** Records that {@code dependent} reads each of {@code sources}. */
    public synchronized void noteDependencies(Identifier dependent, java.util.Collection<Identifier> sources) {
        for (var source : sources) {
            dependents.computeIfAbsent(source, key -> new LinkedHashSet<>()).add(dependent);
        }
    }

    /** Drops {@code ids} and everything that read them, returning the whole closure. */
    public synchronized Set<Identifier> invalidate(java.util.Collection<Identifier> ids) {
        var closure = new LinkedHashSet<Identifier>();
        var queue = new ArrayDeque<>(ids);
        while (!queue.isEmpty()) {
            var id = queue.poll();
            if (closure.add(id)) {
                queue.addAll(dependents.getOrDefault(id, Set.of()));
            }
        }
        closure.forEach(cache::remove);
        return closure;
    }

    public synchronized void clear() {
        cache.clear();
        dependents.clear();
        reported.clear();
    }

    @Nullable
    public synchronized InstanceTemplate cached(Identifier id) {
        return cache.get(id);
    }

    /** Every resource this file depends on, transitively. */
    public Set<Identifier> closure(Identifier id) {
        var out = new LinkedHashSet<Identifier>();
        var queue = new ArrayDeque<Identifier>();
        queue.add(id);
        while (!queue.isEmpty()) {
            var next = queue.poll();
            var template = cached(next);
            if (template != null) {
                // A cached template already lists its whole dependency set.
                out.addAll(template.dependencies());
                continue;
            }
            var raw = source.read(next);
            if (raw == null) {
                continue;
            }
            for (var placed : InstanceBaker.directSources(raw)) {
                if (out.add(placed)) {
                    queue.add(placed);
                }
            }
        }
        return out;
    }

    private void report(String problem) {
        if (reported.add(problem)) {
            reporter.report(problem);
        }
    }

}
