package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.client.fx.FXData;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.instance.InstanceTags;
import com.lowdragmc.photon.client.fx.instance.InstanceWriter;
import com.lowdragmc.photon.client.fx.timeline.Timeline;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Objects copied in the editor, kept in their saved form: the objects under the copied ones come along, an FX instance
 * is kept as its record (what it places is built again from its source on paste, so its overrides and added objects
 * come with it, and what a timeline drives is no override), and the tracks bound to any copied or placed object are
 * kept too. Each paste gives every object a new id; what an instance places follows its instance's new id.
 */
public final class FXObjectClipboard {
    /** The copied objects as saved, the objects their instances place left out. */
    private final List<CompoundTag> objects;
    /** The ids of the copied objects whose parent was not copied. */
    private final Set<UUID> tops = new LinkedHashSet<>();
    /** Each placed object of the copy: the copied instance that places it. */
    private final Map<UUID, UUID> placedBy = new HashMap<>();
    /** Copies of the tracks bound to a copied or placed object. */
    private final List<Track> tracks = new ArrayList<>();

    public FXObjectClipboard(List<? extends IFXObject> objects, Timeline timeline) {
        Set<IFXObject> copied = Collections.newSetFromMap(new IdentityHashMap<>());
        copied.addAll(objects);
        var all = new ArrayList<IFXObject>();
        for (var object : objects) {
            // An object under another copied one comes with it.
            if (hasAncestorIn(object, copied)) continue;
            tops.add(object.id());
            object.executeAll(o -> { if (o instanceof IFXObject fx) all.add(fx); });
        }
        var placements = new HashMap<UUID, InstanceBaker.Placement>();
        var tags = new ArrayList<CompoundTag>();
        for (var object : all) {
            if (object instanceof FXInstanceObject instance && instance.getPlacement() != null) {
                placements.put(instance.id(), instance.getPlacement());
            }
            var tag = object.serializeWrapper();
            if (tag != null) tags.add(tag);
        }
        var animated = FXData.animatedTransforms(timeline, all);
        this.objects = InstanceTags.objects(InstanceWriter.write(tags, null, placements,
                id -> animated.getOrDefault(id, Set.of())));

        var written = new HashSet<UUID>();
        for (var tag : this.objects) {
            var id = InstanceTags.id(tag);
            if (id != null) written.add(id);
        }
        for (var object : all) {
            if (written.contains(object.id())) continue;
            // A placed object: its placing instance is the nearest written instance above it.
            for (var at = object.transform().parent(); at != null; at = at.parent()) {
                if (at.sceneObject() instanceof FXInstanceObject instance && written.contains(instance.id())) {
                    placedBy.put(object.id(), instance.id());
                    break;
                }
            }
        }
        for (var track : timeline.tracks()) {
            var target = track.targetId();
            if (target != null && (written.contains(target) || placedBy.containsKey(target))) tracks.add(track.copy());
        }
    }

    private static boolean hasAncestorIn(IFXObject object, Set<IFXObject> copied) {
        for (var at = object.transform().parent(); at != null; at = at.parent()) {
            if (at.sceneObject() instanceof IFXObject ancestor && copied.contains(ancestor)) return true;
        }
        return false;
    }

    /**
     * The copy under new ids, its instances baked again ({@code knownAs}: the ids of the effect pasted into, so an
     * instance that would place it is left unplaced as cyclic). Objects inside the copy are linked to their parents;
     * each copied top object is given the parent id {@code parentOf} returns for its original id, and is left for the
     * caller to link. The timeline holds the copied tracks, bound to the new ids.
     */
    public FXData instantiate(Function<UUID, UUID> parentOf, Set<Identifier> knownAs) {
        var ids = new HashMap<UUID, UUID>();
        for (var tag : objects) {
            var id = InstanceTags.id(tag);
            if (id != null) ids.put(id, UUID.randomUUID());
        }
        placedBy.forEach((placed, instance) ->
                ids.put(placed, InstanceIds.xor(InstanceIds.xor(placed, instance), ids.get(instance))));
        var remapper = new InstanceIds.Remapper(ids);
        var tags = new ArrayList<CompoundTag>();
        for (var tag : objects) {
            var copy = remapper.apply(tag);
            var id = InstanceTags.id(tag);
            if (id != null && tops.contains(id)) InstanceTags.setParent(copy, parentOf.apply(id));
            tags.add(copy);
        }
        var data = new FXData();
        data.deserializeNBT(Platform.getFrozenRegistry(), InstanceTags.fxData(tags, null), knownAs);
        for (var track : tracks) {
            data.timeline().tracks().add(track.copy().targetId(ids.getOrDefault(track.targetId(), track.targetId())));
        }
        var byId = new HashMap<UUID, IFXObject>();
        for (var object : data.objects()) byId.put(object.id(), object);
        for (var object : data.objects()) {
            var parent = byId.get(object.transform()._getInternalParentID());
            if (parent != null && parent != object) object.transform().parent(parent.transform(), false);
        }
        data.objects().forEach(object -> object.transform().rebuildChildOrder());
        return data;
    }
}
