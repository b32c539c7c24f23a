/*
 * Holds a list of FX objects and a timeline, and copies, serializes and deserializes them as NBT.
 * Serialization writes a plain envelope unless some instance object carries a placement; in that
 * case it hands the objects, the timeline and the placements to InstanceWriter, along with the
 * transform paths that animation tracks drive. Deserialization clears the list, bakes instance
 * data when the tag contains it, and loads objects from either the baked or the raw tag. It then
 * calls attach, which gives each instance its placement, records authored changes that no longer
 * hold, and re-parents objects that hung off template sources which failed to load.
 */
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.fx.instance.InstanceDiffRules;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.instance.InstanceRecord;
import com.lowdragmc.photon.client.fx.instance.InstanceTags;
import com.lowdragmc.photon.client.fx.instance.InstanceTemplate;
import com.lowdragmc.photon.client.fx.instance.InstanceWriter;
import com.lowdragmc.photon.client.fx.instance.NbtPatch;
import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.Timeline;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.nbt.CompoundTag;

/**
 * Lightweight object storage for FX.
 */
@ParametersAreNonnullByDefault
public final class FXData {
    /**
     * Stored by reference: the constructor keeps the caller's list, and deserializeNBT clears and
     * refills that same list.
     */
    private final List<IFXObject> objects;
    private final Timeline timeline;

    public FXData() {
        this(new ArrayList<>(), new Timeline());
    }

    public FXData(List<IFXObject> fxObjects) {
        this(fxObjects, new Timeline());
    }

    public FXData(List<IFXObject> fxObjects, Timeline timeline) {
        this.objects = fxObjects;
        this.timeline = timeline;
    }

    public List<IFXObject> objects() {
        return objects;
    }

    public Timeline timeline() {
        return timeline;
    }

    public FXData copy(boolean deepCopy) {
        // Collectors.toList keeps the order, so index i of newObjects is the copy of
        // objects.get(i), and the placement loop below relies on that pairing.
        var newObjects = objects.stream().map(obj -> obj.copy(deepCopy)).collect(Collectors.toList());
        // carry instance placements over to the copies
        for (int i = 0; i < newObjects.size(); i++) {
            if (objects.get(i) instanceof FXInstanceObject src &&
                    newObjects.get(i) instanceof FXInstanceObject dst) {
                dst.setPlacement(src.getPlacement());
            }
        }
        // The timeline is copied whatever deepCopy says.
        return new FXData(newObjects, timeline.copy());
    }

    public net.minecraft.nbt.CompoundTag serializeNBT(net.minecraft.core.HolderLookup.Provider provider) {
        // Collect instance placements.
        var placements = new java.util.HashMap<UUID, InstanceBaker.Placement>();
        // Only instance objects whose placement is non-null count, keyed by their id.
        for (var object : objects) {
            if (object instanceof FXInstanceObject inst && inst.getPlacement() != null) {
                placements.put(inst.id(), inst.getPlacement());
            }
        }
        // With no placements the tag holds just "fxObjects" and, when the timeline is not empty,
        // "timeline".
        if (placements.isEmpty()) {
            // no instance placements — plain envelope
            var root = new net.minecraft.nbt.CompoundTag();
            var objs = new net.minecraft.nbt.ListTag();
            for (var object : objects) {
                var wrapper = object.serializeWrapper();
                // Objects whose wrapper is null are dropped, so the list can be shorter than
                // objects.
                if (wrapper != null) objs.add(wrapper);
            }
            root.put("fxObjects", objs);
            if (!timeline.isEmpty()) {
                root.put("timeline", timeline.serializeNBT(provider));
            }
            return root;
        }
        // Instance envelope, together with the transform properties animated on each target.
        var animated = animatedTransforms();
        // An empty timeline is passed as null. Ids that no track animates map to an empty set
        // rather than null.
        return InstanceWriter.write(serializedObjects(), timeline.isEmpty() ? null : timeline.serializeNBT(provider),
                placements, id -> animated.getOrDefault(id, java.util.Set.of()));
    }

    /**
     * Serialized wrapper tags of all objects, skipping those that serialize to {@code null}.
     */
    public List<CompoundTag> serializedObjects() {
        ArrayList<CompoundTag> result = new ArrayList<>(objects.size());
        for (var object : objects) {
            var serialized = object.serializeWrapper();
            if (serialized != null) {
                result.add(serialized);
            }
        }
        return result;
    }

    /**
     * Decomposed transform properties animated on each target by animation tracks.
     */
    public Map<UUID, Set<List<String>>> animatedTransforms() {
        return animatedTransforms(timeline, objects);
    }

    /**
     * Scans the given timeline plus the timeline of every FXInstanceObject in the collection,
     * because instance objects keep their own tracks.
     */
    public static Map<UUID, Set<List<String>>> animatedTransforms(Timeline timeline,
                                                                  Collection<? extends IFXObject> objects) {
        var result = new HashMap<UUID, Set<List<String>>>();
        var timelines = new ArrayList<Timeline>();
        timelines.add(timeline);
        for (var object : objects) {
            if (object instanceof FXInstanceObject instance) {
                timelines.add(instance.getTimeline());
            }
        }
        for (var each : timelines) {
            for (var track : each.leafTracks(false)) {
                // Skips muted tracks, tracks that are not animation tracks, and animation tracks
                // with no target.
                if (track.mute() || !(track instanceof AnimationTrack animation) ||
                        animation.targetId() == null) {
                    continue;
                }
                for (var property : animation.properties()) {
                    // Maps property type keys to diff paths and ignores any other key. For
                    // example, a track aimed at id T with position and scale properties gives T ->
                    // {POSITION, SCALE}. The set merges repeats across timelines.
                    List<String> path = switch (property.type().key()) {
                        case "transform.position" -> InstanceDiffRules.POSITION;
                        case "transform.rotation" -> InstanceDiffRules.ROTATION;
                        case "transform.scale" -> InstanceDiffRules.SCALE;
                        default -> null;
                    };
                    if (path != null) {
                        result.computeIfAbsent(animation.targetId(), ignored -> new HashSet<>()).add(path);
                    }
                }
            }
        }
        return result;
    }

    public void deserializeNBT(net.minecraft.core.HolderLookup.Provider provider, net.minecraft.nbt.CompoundTag nbt) {
        // Same as the overload below, with an empty location collection.
        deserializeNBT(provider, nbt, List.of());
    }

    public void deserializeNBT(net.minecraft.core.HolderLookup.Provider provider, net.minecraft.nbt.CompoundTag nbt,
                               java.util.Collection<net.minecraft.resources.Identifier> location) {
        // Clearing first keeps repeated loads from piling up objects.
        objects.clear();
        // Baking only happens when the tag has instance data. After that, objects are read from
        // the baked fxData and not from the raw tag.
        InstanceBaker.Result instanced = InstanceBaker.hasInstances(nbt)
                ? FXInstances.bake(location, nbt) : null;
        net.minecraft.nbt.CompoundTag root = instanced == null ? nbt : instanced.fxData();
        // A missing key gives an empty list. Entries that are not compounds, and wrappers that
        // deserialize to null, are skipped.
        var tag = root.getListOrEmpty("fxObjects");
        for (var e : tag) {
            if (e instanceof net.minecraft.nbt.CompoundTag compoundTag) {
                var obj = IFXObject.deserializeWrapper(compoundTag);
                if (obj != null) {
                    objects.add(obj);
                }
            }
        }
        if (instanced != null) {
            // Gets a fresh map, so only the object transforms keep the re-hung parent links.
            attach(objects, instanced, new HashMap<>());
        }
        // The timeline is read from the original tag and not from the baked root. A missing key
        // gives an empty compound.
        timeline.deserializeNBT(provider, nbt.getCompoundOrEmpty("timeline"));
    }

    /**
     * Assigns the baked placements to their instance objects, records the authored changes that no
     * longer hold, and re-parents objects hanging off template sources that are missing from the
     * baked objects.
     *
     * @param parents object id to parent id; rewritten in place where a parent had to be re-hung.
     */
    public static void attach(java.util.Collection<? extends IFXObject> objects,
                              InstanceBaker.Result instances, java.util.Map<UUID, UUID> parents) {
        // If two objects share an id, the later one wins.
        var byId = new java.util.HashMap<UUID, IFXObject>();
        for (var object : objects) byId.put(object.id(), object);
        instances.placements().forEach((id, placement) -> {
            // Placements whose id is not a loaded FXInstanceObject are ignored.
            if (!(byId.get(id) instanceof FXInstanceObject instance)) return;
            // An unplaced placement is assigned as-is, with no change or parent checks.
            if (!placement.isPlaced()) {
                instance.setPlacement(placement);
                return;
            }
            // Template sources whose baked objects exist in the tag but were not loaded.
            InstanceTemplate template = placement.template();
            var unreadable = new java.util.HashSet<UUID>();
            // A baked object's id XORed with the instance id gives its template source. A source
            // is unreadable when its baked object is in the tag and in the template but did not
            // load.
            for (var object : InstanceTags.objects(instances.fxData())) {
                UUID composed = InstanceTags.id(object);
                if (composed != null && !byId.containsKey(composed)
                        && template.contains(InstanceIds.xor(composed, id))) {
                    unreadable.add(InstanceIds.xor(composed, id));
                }
            }
            // Collect the applied changes that do not hold on the loaded objects.
            var unused = new java.util.ArrayList<InstanceRecord.Modification>();
            // The host of a source's changes is the object with id xor(instance id, source). When
            // that host is missing or serializes to null, every change is unused. Otherwise each
            // change is tested against the host's data with NbtPatch.holds.
            placement.applied().forEach((source, changes) -> {
                var host = byId.get(InstanceIds.xor(id, source));
                var data = host == null ? null : host.serializeWrapper();
                if (data == null) {
                    // No object to hold the changes.
                    for (var change : changes) unused.add(new InstanceRecord.Modification(source, change));
                    return;
                }
                var hostData = InstanceTags.data(data);
                for (var change : changes) {
                    if (!NbtPatch.holds(hostData, change)) {
                        unused.add(new InstanceRecord.Modification(source, change));
                    }
                }
            });
            InstanceBaker.Placement resolved = placement.withUnused(unused);
            if (!unreadable.isEmpty()) {
                // Anchors start from the Added entries already in the unused record. rehang
                // appends to them, and the record is then rebuilt with modified and removed kept
                // unchanged.
                var anchors = new java.util.ArrayList<>(resolved.unused().added());
                rehang(id, template, unreadable, byId, parents, anchors);
                InstanceRecord unusedRecord = resolved.unused();
                resolved = resolved.withUnused(new InstanceRecord(unusedRecord.modified(),
                        unusedRecord.removed(), anchors)).withUnreadable(unreadable);
            }
            instance.setPlacement(resolved);
        });
    }

    /**
     * Re-parents everything that hangs off an unreadable source.
     * <p>
     * Both link kinds are repaired: object transforms, and the caller's {@code parents} map.
     */
    private static void rehang(UUID instance, InstanceTemplate template, java.util.Set<UUID> unreadable,
            java.util.Map<UUID, IFXObject> byId, java.util.Map<UUID, UUID> parents,
            List<InstanceRecord.Added> anchors) {
        // rehung returns null when a link needs no change, so only the transforms that do need one
        // are rewritten.
        for (var object : byId.values()) {
            UUID parent = rehung(instance, template, unreadable, object.id(), object.transform()._getInternalParentID(), anchors);
            if (parent != null) {
                object.transform()._setInternalParentID(parent);
            }
        }
        // When rehung gives null, the parent already in the map is kept.
        parents.replaceAll((id, parent) -> {
            UUID newParent = rehung(instance, template, unreadable, id, parent, anchors);
            return newParent == null ? parent : newParent;
        });
    }

    @Nullable
    private static UUID rehung(UUID instance, InstanceTemplate template, java.util.Set<UUID> unreadable,
                               UUID id, @Nullable UUID parent, List<InstanceRecord.Added> anchors) {
        // A null parent is a root-level object and needs no repair.
        if (parent == null) return null;
        // Only links whose parent maps back to an unreadable template source are changed.
        UUID sourceParent = InstanceIds.xor(parent, instance);
        if (!unreadable.contains(sourceParent)) return null;
        UUID source = InstanceIds.xor(id, instance);
        // A template object climbs the template's parent chain past unreadable sources. For the
        // chain C -> B (unreadable) -> A, C is re-hung to xor(instance, A). Reaching ROOT hangs it
        // on the instance object itself.
        if (template.contains(source)) { // template object: climb to the nearest readable ancestor
            UUID root = template.parent(source);
            while (unreadable.contains(root)) root = template.parent(root);
            return InstanceIds.ROOT.equals(root)
                    ? instance : InstanceIds.xor(instance, root);
        }
        // A non-template object is hung straight onto the instance and recorded as an Added anchor
        // that pairs the lost parent source with the object id.
        anchors.add(new InstanceRecord.Added(sourceParent, id));
        return instance;
    }
}
