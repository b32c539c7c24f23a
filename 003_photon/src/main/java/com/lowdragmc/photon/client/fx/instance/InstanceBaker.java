package com.lowdragmc.photon.client.fx.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Merges every FX instance of an effect into one tree of real objects. Inputs are never mutated.
 * <p>
 * Instanced objects get the instance's id folded in with XOR, which keeps parent links inside one instance
 * intact and stays deterministic. Objects of the effect's own tree are never folded and keep their ids.
 * <p>
 * Templates are looked up through {@link Templates}, so a cyclic reference is reported instead of looping.
 */
public final class InstanceBaker {

    /**
     * The outcome of importing one instance.
     *
     * @param unused  the removals, modifications and additions of the saved overrides that no longer applied
     * @param applied the changes that were applied, per template object id
     */
    public record Placement(UUID instance, @Nullable Identifier fx, Status status, @Nullable InstanceTemplate template,
                            @Nullable CompoundTag saved, InstanceRecord unused,
                            Map<UUID, List<NbtPatch.Change>> applied,
                            Set<UUID> unreadable) {

        public Placement(UUID instance, @Nullable Identifier fx, Status status, @Nullable InstanceTemplate template,
                         @Nullable CompoundTag saved, InstanceRecord unused,
                         Map<UUID, List<NbtPatch.Change>> applied) {
            this(instance, fx, status, template, saved, unused, applied, Set.of());
        }

        public boolean isPlaced() {
            return status == Status.PLACED && template != null;
        }

        public Placement withUnused(final List<InstanceRecord.Modification> modifications) {
            if (modifications.isEmpty()) return this;
            var merged = new ArrayList<>(unused.modified());
            merged.addAll(modifications);
            return withUnused(new InstanceRecord(merged, unused.removed(), unused.added()));
        }

        public Placement withUnused(final InstanceRecord unused) {
            return new Placement(instance, fx, status, template, saved, unused, applied, unreadable);
        }

        public Placement withUnreadable(final Set<UUID> unreadable) {
            return new Placement(instance, fx, status, template, saved, unused, applied, Set.copyOf(unreadable));
        }

        public Placement withTemplate(final InstanceTemplate template) {
            return new Placement(instance, fx, status, template, saved, unused, applied, unreadable);
        }
    }

    /** Per-instance baking status. Anything but {@link #PLACED} keeps the instance as saved. */
    public enum Status {
        PLACED, MISSING, CYCLIC, BROKEN
    }

    /** The lookup answer for one FX. */
    public sealed interface Lookup permits Found, Missing, Cyclic {}

    public record Found(InstanceTemplate template) implements Lookup {}

    public record Missing() implements Lookup {}

    /** The FX would place itself; {@code cycle} is the chain of FX that leads back to it. */
    public record Cyclic(List<Identifier> cycle) implements Lookup {}

    /** Imports FX by id. */
    @FunctionalInterface
    public interface Templates {
        Lookup lookup(Identifier id);
    }

    public static final Missing MISSING = new Missing();

    /**
     * The baked tree plus what tools need to keep editing across the boundary.
     *
     * @param fxData       every outer object plus, after each placed instance, its remapped objects
     * @param placements   per instance, by its id
     * @param dependencies every FX placed directly or through templates
     * @param problems     messages about instances that could not be fully placed
     */
    public record Result(CompoundTag fxData, Map<UUID, Placement> placements, Set<Identifier> dependencies,
                         List<String> problems) {}

    private InstanceBaker() {}

    /** Whether any top-level object is an FX instance. */
    public static boolean hasInstances(final CompoundTag fxData) {
        var fxObjects = fxData.getListOrEmpty("fxObjects");
        for (int i = 0; i < fxObjects.size(); i++) {
            if (InstanceTags.isInstance(fxObjects.getCompoundOrEmpty(i))) return true;
        }
        return false;
    }

    /** The FX the instances place directly, for when no template could be read to say more. */
    public static Set<Identifier> directSources(final CompoundTag fxData) {
        var out = new LinkedHashSet<Identifier>();
        for (var object : InstanceTags.objects(fxData)) {
            if (!InstanceTags.isInstance(object)) continue;
            var fx = InstanceTags.fx(object);
            if (fx != null) out.add(fx);
        }
        return out;
    }

    /** Does not mutate {@code fxData}; instances that cannot be placed are reported in the result. */
    public static Result bake(final CompoundTag fxData, final Templates templates) {
        return new Bake(fxData, templates).run();
    }

    private static final class Bake {
        private final CompoundTag fxData;
        private final Templates templates;
        private final List<CompoundTag> outer = new ArrayList<>();
        private final Map<UUID, CompoundTag> outerById = new HashMap<>();
        private final Map<UUID, List<CompoundTag>> placedAfter = new HashMap<>();
        private final Map<UUID, Placement> placements = new LinkedHashMap<>();
        private final Set<Identifier> dependencies = new LinkedHashSet<>();
        private final List<String> problems = new ArrayList<>();
        /** Ids already in use. Seeded with every outer id, so a colliding placed id is reported. */
        private final Set<UUID> taken = new HashSet<>();

        Bake(final CompoundTag fxData, final Templates templates) {
            this.fxData = fxData;
            this.templates = templates;
        }

        Result run() {
            for (var object : InstanceTags.objects(fxData)) {
                var copy = object.copy();
                outer.add(copy);
                var id = InstanceTags.id(copy);
                if (id != null) {
                    // First copy wins.
                    outerById.putIfAbsent(id, copy);
                    taken.add(id);
                }
            }
            for (var object : outer) {
                if (InstanceTags.isInstance(object)) instance(object);
            }

            // Outer objects keep their order; placed objects follow their instance.
            var fxObjects = new ListTag();
            for (var object : outer) {
                fxObjects.add(object);
                var id = InstanceTags.id(object);
                var placed = id == null ? null : placedAfter.remove(id);
                if (placed != null) fxObjects.addAll(placed);
            }
            var root = fxData.copy();
            root.put("fxObjects", fxObjects);
            return new Result(root, Collections.unmodifiableMap(placements),
                    Collections.unmodifiableSet(dependencies), List.copyOf(problems));
        }

        private void instance(CompoundTag object) {
            var data = InstanceTags.data(object);
            var id = InstanceTags.id(object);
            var fx = InstanceTags.fx(object);
            var saved = data.getCompound("overrides").isPresent() ? data.getCompoundOrEmpty("overrides").copy() : null;
            // Overrides and timeline are rebuilt by the bake.
            data.remove("overrides");
            data.remove("timeline");
            if (id == null || fx == null) {
                problems.add("FX instance '%s' has no %s, so nothing is placed"
                        .formatted(InstanceTags.name(object), id == null ? "id" : "source"));
                if (id != null) placements.put(id, new Placement(id, fx, Status.BROKEN, null, saved, InstanceRecord.EMPTY, Map.of()));
                return;
            }
            if (placements.containsKey(id)) {
                // Later copies with the same id place nothing.
                problems.add("FX instance '%s' (%s) is saved twice; the second copy places nothing".formatted(InstanceTags.name(object), id));
                return;
            }
            dependencies.add(fx);
            var record = InstanceRecord.read(saved);

            switch (templates.lookup(fx)) {
                case Found(var template) -> {
                    dependencies.addAll(template.dependencies());
                    place(object, id, fx, template, record, saved);
                }
                case Missing() -> {
                    keepAsSaved(object, fx, record, saved, Status.MISSING,
                            "FX instance '%s' places %s, which could not be read; it is kept as saved"
                                    .formatted(InstanceTags.name(object), fx));
                }
                case Cyclic(var cycle) -> {
                    keepAsSaved(object, fx, record, saved, Status.CYCLIC,
                            "FX instance '%s' places %s, which would place itself (%s); it is kept as saved"
                                    .formatted(InstanceTags.name(object), fx, describe(cycle)));
                }
            }
        }

        private void place(final CompoundTag object, final UUID instance, final Identifier fx,
                           final InstanceTemplate template, final InstanceRecord record, final @Nullable CompoundTag saved) {
            var remapper = new InstanceIds.Remapper(template.idMap(instance));
            var removedTops = new LinkedHashSet<>(record.removed());
            // A removed object takes its whole subtree.
            var dropped = dropped(template, removedTops);
            var unusedRemoved = new ArrayList<UUID>();
            for (var id : removedTops) if (!template.contains(id)) unusedRemoved.add(id);

            // Changes to objects that are not placed, or to paths their type does not accept, stay unused.
            var byTarget = new LinkedHashMap<UUID, List<InstanceRecord.Modification>>();
            var unusedModified = new ArrayList<InstanceRecord.Modification>();
            for (var modification : record.modified()) {
                var target = template.object(modification.target());
                if (target == null || dropped.contains(modification.target())
                        || !InstanceDiffRules.of(InstanceTags.type(target)).accepts(modification.change().path())) {
                    unusedModified.add(modification);
                    continue;
                }
                byTarget.computeIfAbsent(modification.target(), key -> new ArrayList<>()).add(modification);
            }

            var unusedAdded = new ArrayList<InstanceRecord.Added>();
            var anchored = anchors(template, instance, dropped, record, unusedAdded);

            var placed = new ArrayList<CompoundTag>();
            var applied = new HashMap<UUID, List<NbtPatch.Change>>();
            for (var source : template.objects()) {
                var sourceId = InstanceTags.id(source);
                // Only the first template object with a given id is placed.
                if (sourceId == null || dropped.contains(sourceId) || template.object(sourceId) != source) continue;
                var copy = remapper.apply(source);
                var modifications = byTarget.get(sourceId);
                if (modifications != null) {
                    var changes = modifications.stream().map(InstanceRecord.Modification::change).toList();
                    var result = NbtPatch.apply(InstanceTags.data(copy), changes);
                    copy.put("data", result.tag());
                    var took = new ArrayList<NbtPatch.Change>();
                    for (var modification : modifications) {
                        if (result.unused().contains(modification.change())) {
                            unusedModified.add(modification);
                        } else took.add(modification.change());
                    }
                    if (!took.isEmpty()) applied.put(sourceId, took);
                }

                var parent = template.parent(sourceId);
                InstanceTags.setParent(copy, InstanceIds.ROOT.equals(parent) ? instance : InstanceIds.xor(instance, parent));
                var children = new ArrayList<UUID>();
                for (var child : template.children(sourceId)) {
                    if (!dropped.contains(child)) children.add(InstanceIds.xor(instance, child));
                }
                children.addAll(anchored.getOrDefault(sourceId, List.of()));
                InstanceTags.setChildren(copy, children);

                var placedId = InstanceIds.xor(instance, sourceId);
                if (!taken.add(placedId)) {
                    problems.add("FX instance '%s' places an object whose id %s is already used"
                            .formatted(InstanceTags.name(object), placedId));
                }
                placed.add(copy);
            }

            var data = InstanceTags.data(object);
            // The template's timeline refers to template objects, so its ids are remapped to the placed ones.
            if (template.timeline() != null) {
                data.put("timeline", new InstanceIds.Remapper(template.idMap(instance), true).apply(template.timeline()));
            }

            var tops = new ArrayList<UUID>();
            for (var top : template.children(InstanceIds.ROOT)) if (!dropped.contains(top)) tops.add(InstanceIds.xor(instance, top));
            tops.addAll(anchored.getOrDefault(InstanceIds.ROOT, List.of()));
            // Outer children of the instance stay attached.
            for (var child : InstanceTags.children(object)) {
                if (!tops.contains(child) && outerById.containsKey(child)) tops.add(child);
            }
            InstanceTags.setChildren(object, tops);

            placedAfter.put(instance, placed);
            placements.put(instance, new Placement(instance, fx, Status.PLACED, template, saved,
                    new InstanceRecord(unusedModified, unusedRemoved, unusedAdded), Map.copyOf(applied)));
        }

        /** Template objects that are removed, either directly or through a removed ancestor. */
        private static Set<UUID> dropped(final InstanceTemplate template, final Set<UUID> removedTops) {
            var dropped = new HashSet<UUID>();
            if (removedTops.isEmpty()) return dropped;
            for (var id : template.ids()) {
                var current = id;
                // Bounded by the tree size so a parent cycle cannot loop forever.
                for (int i = 0; i <= template.ids().size() && !InstanceIds.ROOT.equals(current); i++) {
                    if (removedTops.contains(current)) {
                        dropped.add(id);
                        break;
                    }
                    current = template.parent(current);
                }
            }
            return dropped;
        }

        /**
         * Added outer children keyed by their target, in recorded order. A child whose target is no longer
         * placed moves under the instance itself.
         */
        private Map<UUID, List<UUID>> anchors(final InstanceTemplate template, final UUID instance, final Set<UUID> dropped,
                                              final InstanceRecord record, final List<InstanceRecord.Added> unused) {
            var out = new HashMap<UUID, List<UUID>>();
            for (var added : record.added()) {
                var child = outerById.get(added.object());
                if (child == null) continue;
                var target = added.target();
                if (!InstanceIds.ROOT.equals(target) && (!template.contains(target) || dropped.contains(target))) {
                    problems.add("'%s' hung under an object its FX instance no longer places; it moves under the instance"
                            .formatted(InstanceTags.name(child)));
                    if (!template.contains(target)) unused.add(added);
                    target = InstanceIds.ROOT;
                }
                InstanceTags.setParent(child, InstanceIds.ROOT.equals(target) ? instance : InstanceIds.xor(instance, target));
                var children = out.computeIfAbsent(target, k -> new ArrayList<>());
                // A child recorded twice is listed once.
                if (!children.contains(added.object())) children.add(added.object());
            }
            return out;
        }

        /** Keeps an instance whose FX could not be placed as saved and reports why. */
        private void keepAsSaved(final CompoundTag object, final Identifier fx, final InstanceRecord record,
                        final @Nullable CompoundTag saved, final Status status, final String problem) {
            problems.add(problem);
            placements.put(InstanceTags.id(object),
                    new Placement(InstanceTags.id(object), fx, status, null, saved, record, Map.of()));
        }
    }

    static String describe(final List<Identifier> cycle) {
        var out = new StringBuilder();
        for (var id : cycle) {
            if (!out.isEmpty()) out.append(" -> ");
            out.append(id);
        }
        return out.toString();
    }
}
