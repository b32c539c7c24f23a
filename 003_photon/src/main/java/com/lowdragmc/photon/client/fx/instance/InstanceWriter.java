package com.lowdragmc.photon.client.fx.instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/// The inverse of [InstanceBaker] — derives every slot from `template + live child`.
///
/// Each placed object is compared against its template clone: stored != clone is a modification,
/// a missing child a removal, an extra child an addition.
public final class InstanceWriter {

    private InstanceWriter() {}

    /// Splices all placements back into the fx data, leaving every other object alone.
    public static CompoundTag write(List<CompoundTag> objects,
                                    @Nullable CompoundTag timeline,
                                    Map<UUID, InstanceBaker.Placement> placements,
                                    Function<UUID, Set<List<String>>> skipped) {
        return new Write(objects, placements, skipped).run(timeline);
    }

    /// One placement, one record, against the instance's own template. An unplaced placement
    /// returns its saved record as is.
    public static InstanceRecord recordOf(List<CompoundTag> objects,
                                          InstanceBaker.Placement placement,
                                          Function<UUID, Set<List<String>>> skipped) {
        if (!placement.isPlaced()) return InstanceRecord.read(placement.saved());
        Write write = new Write(objects, Map.of(placement.instance(), placement), skipped);
        write.collectPlaced();
        return write.record(placement);
    }

    public static Map<UUID, UUID> placedBy(List<CompoundTag> objects,
                                           InstanceBaker.Placement placement) {
        Write write = new Write(objects, Map.of(placement.instance(), placement), id -> Set.of());
        write.collectPlaced();
        var out = new java.util.LinkedHashMap<UUID, UUID>();
        write.placed.getOrDefault(placement.instance(), Map.of())
                .forEach((source, live) -> out.put(live, source));
        return out;
    }

    private static final class Write {
        private final List<CompoundTag> objects;
        private final Map<UUID, InstanceBaker.Placement> placements;
        private final Function<UUID, Set<List<String>>> skipped;

        private final Map<UUID, CompoundTag> byId = new LinkedHashMap<>();
        private final Map<UUID, List<UUID>> childrenOf = new HashMap<>();
        // instance → source → live, by xor mapping against this instance's own id.
        private final Map<UUID, Map<UUID, UUID>> placed = new HashMap<>();
        // live ids per instance.
        private final Map<UUID, Set<UUID>> placedLive = new HashMap<>();
        private final Set<UUID> allPlaced = new HashSet<>();

        Write(List<CompoundTag> objects,
              Map<UUID, InstanceBaker.Placement> placements,
              Function<UUID, Set<List<String>>> skipped) {
            this.objects = objects;
            this.placements = placements;
            this.skipped = skipped;
            for (CompoundTag object : objects) {
                UUID id = InstanceTags.id(object);
                if (id != null) byId.putIfAbsent(id, object);
            }
            var unordered = new LinkedHashMap<UUID, List<UUID>>();
            for (var entry : byId.entrySet()) {
                UUID parent = InstanceTags.parent(entry.getValue());
                if (parent != null && byId.containsKey(parent))
                    unordered.computeIfAbsent(parent, k -> new ArrayList<>()).add(entry.getKey());
            }
            // Children follow the order of the parent's own children list.
            unordered.forEach((parent, children) -> childrenOf.put(parent, InstanceTemplate.childOrder(children, InstanceTags.children(byId.get(parent)))));
        }

        CompoundTag run(@Nullable CompoundTag timeline) {
            collectPlaced();
            ListTag list = new ListTag();
            for (CompoundTag object : objects) {
                UUID id = InstanceTags.id(object);
                if (id != null && allPlaced.contains(id)) continue;
                InstanceBaker.Placement placement = id == null ? null : placements.get(id);
                list.add(placement == null ? object : instance(object, placement));
            }
            CompoundTag fxData = new CompoundTag();
            fxData.put("fxObjects", list);
            if (timeline != null) fxData.put("timeline", timeline);
            return fxData;
        }

        void collectPlaced() {
            for (InstanceBaker.Placement placement : placements.values()) {
                if (!placement.isPlaced() || !byId.containsKey(placement.instance())) continue;
                UUID instance = placement.instance();
                var mine = new LinkedHashMap<UUID, UUID>();
                for (UUID source : placement.template().ids()) {
                    UUID live = InstanceIds.xor(instance, source);
                    if (byId.containsKey(live)) {
                        mine.put(source, live);
                        allPlaced.add(live);
                    }
                }
                placed.put(instance, mine);
                placedLive.put(instance, new HashSet<>(mine.values()));
            }
        }

        private CompoundTag instance(CompoundTag object, InstanceBaker.Placement placement) {
            CompoundTag out = object.copy();
            CompoundTag data = InstanceTags.data(out);
            // Stale `timeline`/`overrides` are dropped; overrides are rewritten below.
            data.remove("timeline");
            data.remove("overrides");
            if (!placement.isPlaced()) {
                if (placement.saved() != null && !placement.saved().isEmpty()) data.put("overrides", placement.saved().copy());
                return out;
            }
            InstanceRecord record = record(placement);
            if (!record.isPristine()) data.put("overrides", record.write());

            // Only children *this placement* adopted leave the children list; all other known
            // children are kept.
            Set<UUID> mine = placedLive.getOrDefault(placement.instance(), Set.of());
            var kept = new ArrayList<UUID>();
            for (UUID child : InstanceTags.children(out))
                if (byId.containsKey(child) && !mine.contains(child)) kept.add(child);
            InstanceTags.setChildren(out, kept);
            return out;
        }

        InstanceRecord record(InstanceBaker.Placement placement) {
            InstanceTemplate template = placement.template();
            UUID instance = placement.instance();
            Map<UUID, UUID> mine = placed.getOrDefault(instance, Map.of());
            InstanceIds.Remapper remapper = new InstanceIds.Remapper(template.idMap(instance));

            var modified = new ArrayList<InstanceRecord.Modification>();
            // Paths written per source object; an unused modification is kept only where none of
            // them overlaps it.
            var written = new java.util.HashMap<UUID, List<List<String>>>();
            for (CompoundTag source : template.objects()) {
                UUID sourceId = InstanceTags.id(source);
                UUID live = sourceId == null ? null : mine.get(sourceId);
                if (live == null || template.object(sourceId) != source) continue;
                CompoundTag pristine = InstanceTags.data(remapper.apply(source));
                InstanceDiffRules rules = new InstanceDiffRules(InstanceTags.type(source), skipped.apply(live));
                for (NbtPatch.Change change : NbtPatch.diff(pristine, InstanceTags.data(byId.get(live)), rules)) {
                    modified.add(new InstanceRecord.Modification(sourceId, change));
                    written.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(change.path());
                }
            }
            // Modifications the template could not apply are carried over unless a written path
            // overlaps them.
            for (InstanceRecord.Modification unused : placement.unused().modified())
                if (written.getOrDefault(unused.target(), List.of()).stream().noneMatch(p -> NbtPatch.overlaps(p, unused.change().path())))
                    modified.add(unused);
            // A template child missing from the live twin is one removal; its subtree is not
            // walked further. Unreadable children count as present.
            var removed = new ArrayList<UUID>();
            removedUnder(template, InstanceIds.ROOT, mine, placement.unreadable(), removed);
            removed.addAll(placement.unused().removed());
            // Live-only children become additions, anchored under the template object they hang from.
            var added = new ArrayList<InstanceRecord.Added>();
            Set<UUID> liveSet = placedLive.getOrDefault(instance, Set.of());
            for (UUID child : childrenOf.getOrDefault(instance, List.of()))
                if (!liveSet.contains(child)) added.add(anchorUnderInstance(placement, child));
            for (CompoundTag source : template.objects()) {
                UUID sourceId = InstanceTags.id(source);
                UUID live = sourceId == null ? null : mine.get(sourceId);
                if (live != null && template.object(sourceId) == source) addedUnder(sourceId, live, liveSet, added);
            }
            return new InstanceRecord(modified, removed, added);
        }

        /// A loose child directly under the instance keeps the anchor a previous save chose for it;
        /// otherwise it anchors under the root.
        private static InstanceRecord.Added anchorUnderInstance(InstanceBaker.Placement placement, UUID child) {
            for (InstanceRecord.Added anchor : placement.unused().added())
                if (anchor.object().equals(child)) return anchor;
            return new InstanceRecord.Added(InstanceIds.ROOT, child);
        }

        private static void removedUnder(InstanceTemplate template, UUID parent, Map<UUID, UUID> mine, Set<UUID> unreadable, List<UUID> out) {
            for (UUID child : template.children(parent)) {
                if (mine.containsKey(child) || unreadable.contains(child))
                    removedUnder(template, child, mine, unreadable, out);
                else out.add(child);
            }
        }

        private void addedUnder(UUID target, UUID live, Set<UUID> mine, List<InstanceRecord.Added> out) {
            for (UUID child : childrenOf.getOrDefault(live, List.of()))
                if (!mine.contains(child)) out.add(new InstanceRecord.Added(target, child));
        }
    }
}
