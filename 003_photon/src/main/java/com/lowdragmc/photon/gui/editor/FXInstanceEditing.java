package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.ISceneObject;
import com.lowdragmc.lowdraglib2.math.Transform;
import com.lowdragmc.photon.client.fx.FXData;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXInstances;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import com.lowdragmc.photon.client.fx.instance.InstanceRecord;
import com.lowdragmc.photon.client.fx.instance.InstanceTags;
import com.lowdragmc.photon.client.fx.instance.InstanceTemplate;
import com.lowdragmc.photon.client.fx.instance.InstanceWriter;
import com.lowdragmc.photon.client.fx.instance.NbtPatch;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.utils.ValueIONbt;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Editing of placed effect instances in the FX editor: roles of objects inside an instance, overrides, revert,
 * refresh and replace, each as an undoable history entry.
 */
public final class FXInstanceEditing {
    /** How long computed roles stay valid, in milliseconds. */
    private static final long ROLES_MS = 100;
    /** How long cached records stay valid, in milliseconds. */
    private static final long RECORDS_MS = 250;

    /**
     * Objects outside any top-level instance have the role NONE.
     */
    public enum Role {
        NONE,
        /** An instance whose placement is placed. */
        INSTANCE,
        /** An instance whose placement is not placed. */
        MISSING,
        /** An object placed from an instance's template. */
        PLACED,
        /** An object under an instance that is not in its template. */
        ADDED
    }

    private final FXEditor editor;

    /** Every object's role, keyed by identity. */
    private final Map<IFXObject, Role> roles = new IdentityHashMap<>();
    /** Placed or added object to the instance it belongs to. */
    private final Map<IFXObject, FXInstanceObject> owners = new IdentityHashMap<>();
    /** Each instance's topmost children that are not from its template. */
    private final Map<FXInstanceObject, List<IFXObject>> addedTops = new IdentityHashMap<>();
    /** All entries of {@code addedTops} together. */
    private final Set<IFXObject> anyAddedTop = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Instances in the runtime that are not placed by an enclosing instance. */
    private final List<FXInstanceObject> instances = new ArrayList<>();
    private long rolesAt = -1;

    /**
     * Inspector records per instance. The map is emptied by recordOf once RECORDS_MS has passed,
     * and by changed().
     */
    private final Map<FXInstanceObject, InstanceRecord> records = new IdentityHashMap<>();
    private long recordsAt;
    /** Last seen FX generation; a change refreshes the instances. */
    private int generation;

    public FXInstanceEditing(FXEditor editor) {
        this.editor = editor;
        // The generation is captured at construction, so the first tick does not refresh anything.
        generation = FXHelper.generation();
    }

    /** Drops everything derived from the effect. */
    public void changed() {
        rolesAt = -1;
        roles.clear();
        owners.clear();
        addedTops.clear();
        anyAddedTop.clear();
        instances.clear();
        records.clear();
    }

    public Role role(IFXObject object) {
        refreshRoles();
        return roles.getOrDefault(object, Role.NONE);
    }

    /** The instance itself for an instance, otherwise the instance an object belongs to. */
    @Nullable
    public FXInstanceObject owner(IFXObject object) {
        refreshRoles();
        if (object instanceof FXInstanceObject instance
                && roles.get(instance) instanceof Role role
                && (role == Role.INSTANCE || role == Role.MISSING)) {
            return instance;
        }
        // Placed and added objects map to their instance, and everything else gives null.
        return owners.get(object);
    }

    /** The source id an object carries inside a placement. */
    @Nullable
    public UUID sourceOf(IFXObject object) {
        var role = role(object);
        var owner = role == Role.PLACED ? owners.get(object) : null;
        // Only PLACED objects have a source. Added objects and instances give null.
        return owner == null ? null : InstanceIds.xor(object.id(), owner.id());
    }

    public boolean isAddedTop(IFXObject object) {
        refreshRoles();
        return anyAddedTop.contains(object);
    }

    public List<IFXObject> addedTops(FXInstanceObject instance) {
        refreshRoles();
        // Copies are returned, so callers never see the maps being rebuilt.
        return List.copyOf(addedTops.getOrDefault(instance, List.of()));
    }

    public List<FXInstanceObject> instances() {
        refreshRoles();
        return List.copyOf(instances);
    }

    /** Recomputes the roles, at most once per {@link #ROLES_MS}. */
    private void refreshRoles() {
        long now = System.currentTimeMillis();
        // Roles are recomputed when rolesAt is -1, which changed() sets, or when more than
        // ROLES_MS has passed. Otherwise the previous maps are kept even if the tree has changed.
        if (rolesAt >= 0 && now - rolesAt < ROLES_MS) return;
        rolesAt = now;
        roles.clear();
        owners.clear();
        addedTops.clear();
        anyAddedTop.clear();
        instances.clear();
        var runtime = editor.runtime;
        if (runtime == null) return;

        for (var object : runtime.objects.values()) {
            if (object instanceof FXInstanceObject instance
                    && instance.getPlacement() != null && !placedByAncestor(instance)) {
                instances.add(instance);
            }
        }
        Set<IFXObject> outermost = Collections.newSetFromMap(new IdentityHashMap<>());
        outermost.addAll(instances);

        for (var instance : instances) {
            var placement = instance.getPlacement();
            roles.put(instance, placement.isPlaced() ? Role.INSTANCE : Role.MISSING);
            var tops = new ArrayList<IFXObject>();
            // For a MISSING instance the id set is empty, so every child under it becomes ADDED.
            walk(instance, instance, placement.isPlaced() ? placement.template().ids() : Set.of(), outermost, tops);
            addedTops.put(instance, tops);
            anyAddedTop.addAll(tops);
        }
    }

    /** Marks children found in the template as placed and the rest as added. */
    private void walk(IFXObject parent, FXInstanceObject instance, Set<UUID> ids,
                      Set<IFXObject> outermost, List<IFXObject> tops) {
        for (var child : parent.transform().children()) {
            if (!(child.sceneObject() instanceof IFXObject object)) continue;
            // Another instance's subtree.
            if (outermost.contains(object)) {
                tops.add(object);
                continue;
            }
            // The template holds source ids. A child belongs to the placement when its id xor'd
            // with the instance id is one of them, and the same xor recovers the source in
            // sourceOf.
            if (ids.contains(InstanceIds.xor(object.id(), instance.id()))) {
                roles.put(object, Role.PLACED);
                owners.put(object, instance);
                walk(object, instance, ids, outermost, tops);
            } else {
                tops.add(object);
                markAdded(object, instance, outermost);
            }
        }
    }

    private void markAdded(IFXObject object, FXInstanceObject instance, Set<IFXObject> outermost) {
        roles.put(object, Role.ADDED);
        owners.put(object, instance);
        for (var child : object.transform().children()) {
            // Recursion stops at outermost instances, so they and their subtrees keep their own
            // roles.
            if (child.sceneObject() instanceof IFXObject next && !outermost.contains(next)) {
                markAdded(next, instance, outermost);
            }
        }
    }

    /** Whether an enclosing instance's template already places this instance. */
    private static boolean placedByAncestor(FXInstanceObject instance) {
        // All ancestors are checked, not just the direct parent. Any enclosing placed instance
        // whose template holds this instance's source keeps it out of the top-level list.
        for (var at = instance.transform().parent(); at != null; at = at.parent()) {
            if (at.sceneObject() instanceof FXInstanceObject outer
                    && outer.getPlacement() != null && outer.getPlacement().isPlaced()
                    && outer.getPlacement().template().contains(InstanceIds.xor(instance.id(), outer.id()))) {
                return true;
            }
        }
        return false;
    }

    /** What the inspector shows, cached for {@link #RECORDS_MS}. */
    public InstanceRecord recordOf(FXInstanceObject instance) {
        long now = System.currentTimeMillis();
        // recordsAt starts at 0, so the first call clears the cache. changed() empties the map but
        // keeps the timestamp, so entries are only recomputed when missing.
        if (now - recordsAt > RECORDS_MS) {
            records.clear();
            recordsAt = now;
        }
        return records.computeIfAbsent(instance, this::computeRecord);
    }

    private InstanceRecord computeRecord(FXInstanceObject instance) {
        var placement = instance.getPlacement();
        if (placement == null) return InstanceRecord.EMPTY;
        var out = new ArrayList<CompoundTag>();
        instance.executeAll(object -> {
            if (object instanceof IFXObject fx) {
                var data = fx.serializeWrapper();
                if (data != null) out.add(data);
            }
        });
        // Animated transform paths are looked up by source id, and sources without any give an
        // empty set.
        Map<UUID, Set<List<String>>> animated = editor.runtime == null ? Map.of() : editor.runtime.fxData.animatedTransforms();
        return InstanceWriter.recordOf(out, placement, source -> animated.getOrDefault(source, Set.of()));
    }

    /** The placed overrides that touch an object. Empty for anything not placed. */
    public List<NbtPatch.Change> changesOf(IFXObject object) {
        var owner = owner(object);
        var source = sourceOf(object);
        if (owner == null || source == null) return List.of();
        var out = new ArrayList<NbtPatch.Change>();
        for (var modification : recordOf(owner).modified()) {
            if (modification.target().equals(source)) out.add(modification.change());
        }
        return out;
    }

    /** Whether any override of the object overlaps the given path. */
    public boolean isOverridden(IFXObject object, List<String> path) {
        for (var change : changesOf(object)) {
            if (NbtPatch.overlaps(change.path(), path)) return true;
        }
        return false;
    }

    /** For an instance, whether its record differs from the placement at all. */
    public boolean isOverridden(IFXObject object) {
        // owner(instance) is the instance only for outermost instances, and those report whether
        // the whole record is pristine.
        if (object instanceof FXInstanceObject instance && owner(instance) == instance) {
            return !recordOf(instance).isPristine();
        }
        return !changesOf(object).isEmpty();
    }

    public InstanceRecord unusedOf(FXInstanceObject instance) {
        var placement = instance.getPlacement();
        return placement == null ? InstanceRecord.EMPTY : placement.unused();
    }

    /* ***************************************
     * Identity and cycles
     *****************************************/

    /** {@code assets/<namespace>/fx/<path>.fx} as {@code <namespace>:<path>}. */
    @Nullable
    public static Identifier idOf(File file) {
        var path = fxPath(file);
        // Identifier.tryBuild returns null for characters that are not allowed, so an oddly named
        // file yields null.
        return path == null ? null : Identifier.tryBuild(path[0], path[1]);
    }

    /** Whether the file lies in an {@code assets/<namespace>/fx} folder. */
    public static boolean isUnderFxFolder(File file) {
        return fxPath(file) != null;
    }

    /** Namespace and path of a {@code .fx} file, matched on whole path components. */
    @Nullable
    private static String[] fxPath(File file) {
        if (!file.getName().endsWith(".fx")) return null;
        var path = file.toPath().toAbsolutePath().normalize();
        // The search starts at nameCount - 4 so that assets, namespace, fx and a file name all
        // fit. It runs from the end, so the innermost assets folder wins. For example,
        // /x/assets/mymod/fx/a/b.fx gives "mymod" and "a/b".
        for (int i = path.getNameCount() - 4; i >= 0; i--) {
            if ("assets".equals(path.getName(i).toString()) && "fx".equals(path.getName(i + 2).toString())) {
                // The separator is replaced so the path part always uses '/', whatever the
                // platform.
                var rest = path.subpath(i + 3, path.getNameCount()).toString().replace(File.separatorChar, '/');
                return new String[]{path.getName(i + 1).toString(), rest.substring(0, rest.length() - ".fx".length())};
            }
        }
        return null;
    }

    /* ***************************************
     * Placing
     *****************************************/

    @Nullable
    public FXInstanceObject create(Identifier fx, Transform parent) {
        var runtime = editor.runtime;
        if (runtime == null) return null;
        if (refusedAsCycle(fx)) return null;
        var fresh = new FXInstanceObject(fx);
        fresh.setName(defaultName(fx));
        // Placed through the baker, which also reads the target, so an unreadable one is reported here.
        var placed = place(Objects.requireNonNull(fresh.serializeWrapper()), List.of());
        if (placed == null) {
            FXFileActions.notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.unreadable", fx.toString()));
            return null;
        }
        var instance = placed.instance();
        editor.historyView.pushHistory(Component.translatable("photon.fx_instance.add"), EditAction.of(() -> {
            instance.transform().parent(parent, false);
            editor.hierarchyView.addSceneObject(instance);
            changed();
            editor.reloadEffect();
        }, () -> {
            editor.hierarchyView.removeSceneObject(instance);
            changed();
            editor.reloadEffect();
        }));
        return instance;
    }

    private static String defaultName(Identifier fx) {
        var path = fx.getPath();
        // With no '/' in the path, lastIndexOf gives -1, so the whole path is used. For example,
        // "effects/fire" gives "fire".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The effect through which {@code fx} reaches back to this project, or null if it does not. */
    @Nullable
    public Identifier cycleThrough(Identifier fx) {
        var self = knownAs();
        // With no known ids for this project, no cycle can be detected and null is returned.
        if (self.isEmpty()) return null;
        // Placing an effect inside itself is reported as a cycle through itself.
        if (self.contains(fx)) return fx;
        for (var placed : FXInstances.templates().closure(fx)) {
            if (self.contains(placed)) return placed;
        }
        return null;
    }

    /** Notifies and returns true when placing {@code fx} would form a cycle. */
    private boolean refusedAsCycle(Identifier fx) {
        var cycle = cycleThrough(fx);
        if (cycle == null) return false;
        FXFileActions.notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.cycle", fx.toString(), cycle.toString()));
        return true;
    }

    /** Reports the first pasted instance whose placement is cyclic. */
    public void reportCycles(FXData pasted) {
        for (var object : pasted.objects()) {
            if (object instanceof FXInstanceObject instance
                    && instance.getFx() != null
                    && instance.getPlacement() != null
                    && instance.getPlacement().status() == InstanceBaker.Status.CYCLIC) {
                var cycle = cycleThrough(instance.getFx());
                FXFileActions.notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.cycle",
                        instance.getFx().toString(), (cycle == null ? instance.getFx() : cycle).toString()));
                // Only the first cyclic instance is reported.
                return;
            }
        }
    }

    /**
     * Holds the placed instance and, for each stub id, the parent id the baker gave it.
     */
    private record Placed(FXInstanceObject instance, Map<UUID, UUID> addedParents) {}

    /**
     * Bakes the instance together with the given stub objects. The stubs are not built; only the parents they end up
     * under are reported.
     */
    @Nullable
    private Placed place(CompoundTag instance, List<CompoundTag> added) {
        var tags = new ArrayList<CompoundTag>();
        tags.add(instance);
        tags.addAll(added);
        var baked = FXInstances.bake(knownAs(), InstanceTags.fxData(tags, null));
        var id = InstanceTags.id(instance);
        var placement = baked.placements().get(id);
        // Null is returned when the bake leaves the instance unplaced, for example when it is
        // cyclic or unreadable.
        if (placement == null || !placement.isPlaced()) return null;

        var stubIds = new HashSet<UUID>();
        for (var tag : added) stubIds.add(InstanceTags.id(tag));
        var addedParents = new HashMap<UUID, UUID>();
        var byId = new HashMap<UUID, IFXObject>();
        var objects = new ArrayList<IFXObject>();
        for (var tag : InstanceTags.objects(baked.fxData())) {
            var object = InstanceTags.id(tag);
            // Stubs are not deserialized. Only the parent the baker gave them is recorded.
            if (stubIds.contains(object)) {
                var parent = InstanceTags.parent(tag);
                if (parent != null) addedParents.put(object, parent);
                continue;
            }
            var target = IFXObject.deserializeWrapper(tag);
            if (target == null) continue;
            objects.add(target);
            byId.put(target.id(), target);
        }
        FXData.attach(objects, baked, addedParents);
        for (var target : objects) {
            // The instance itself keeps no parent here.
            var parent = target.transform()._getInternalParentID();
            // The instance itself is left unparented so the caller decides where it goes.
            var found = parent == null || target.id().equals(id) ? null : byId.get(parent);
            if (found != null) target.transform().parent(found.transform(), false);
        }
        // Child order is rebuilt only after every parent link is set.
        objects.forEach(target -> target.transform().rebuildChildOrder());
        return byId.get(id) instanceof FXInstanceObject found ? new Placed(found, addedParents) : null;
    }

    public Set<Identifier> knownAs() {
        return editor.getCurrentProject() instanceof FXProject project ? project.getKnownAs() : Set.of();
    }

    /* ***************************************
     * Revert
     *****************************************/

    /** A placed object's data as its template has it, with ids remapped into the instance. */
    @Nullable
    private CompoundTag pristineData(IFXObject object) {
        var owner = owner(object);
        var source = sourceOf(object);
        if (owner == null || source == null || owner.getPlacement() == null || !owner.getPlacement().isPlaced()) return null;
        var template = owner.getPlacement().template();
        var subtree = template.object(source);
        if (subtree == null) return null;
        return InstanceTags.data(new InstanceIds.Remapper(template.idMap(owner.id())).apply(subtree));
    }

    public void revert(IFXObject object, List<String> path) {
        var pristine = pristineData(object);
        if (pristine == null) return;
        var before = currentData(object);
        // Each overlapping change is reverted at the longer of its path and the given one.
        var after = before.copy();
        var done = new LinkedHashSet<List<String>>();
        for (var change : changesOf(object)) {
            if (!NbtPatch.overlaps(change.path(), path)) continue;
            // Each overlapping change is reverted at the longer of the two paths. A change at [a,
            // b, c] with the path [a] reverts [a, b, c]. A change at [a] with the path [a, b]
            // reverts only [a, b]. The set removes duplicate paths.
            done.add(change.path().size() >= path.size() ? change.path() : path);
        }
        for (var clear : done) {
            var value = NbtPatch.get(pristine, clear);
            // A path that the template does not have is removed rather than set.
            var change = value == null ? NbtPatch.Change.remove(clear) : NbtPatch.Change.set(clear, value);
            after = NbtPatch.apply(after, List.of(change)).tag();
        }
        load(object, before, after, "photon.fx_instance.revert");
    }

    /** Reverts the whole object to its template data. */
    public void revertObject(IFXObject object) {
        var pristine = pristineData(object);
        if (pristine != null) load(object, currentData(object), pristine, "photon.fx_instance.revert_object");
    }

    private static CompoundTag currentData(IFXObject object) {
        var wrapper = object.serializeWrapper();
        return wrapper == null ? new CompoundTag() : InstanceTags.data(wrapper).copy();
    }

    private void load(IFXObject object, CompoundTag before, CompoundTag after, String history) {
        // When nothing but structure would change, no history entry is pushed.
        if (withLiveStructure(object, after).equals(before)) return;
        editor.historyView.pushHistory(Component.translatable(history), EditAction.of(
                () -> read(object, after),
                () -> read(object, before)));
    }

    private void read(IFXObject object, CompoundTag data) {
        ValueIONbt.fromTag(object, Platform.getFrozenRegistry(), withLiveStructure(object, data));
        changed();
    }

    /** The data with the object's live id, parent and children ids, so reading it does not move the object. */
    private static CompoundTag withLiveStructure(IFXObject object, CompoundTag data) {
        var live = currentData(object).getCompoundOrEmpty("transform");
        var out = data.copy();
        var transform = out.getCompoundOrEmpty("transform");
        for (var key : List.of("id", "_parentId", "_childrenId")) {
            // Structure keys the live object lacks are removed from the data as well.
            if (live.contains(key)) transform.put(key, live.get(key).copy());
            else transform.remove(key);
        }
        out.put("transform", transform);
        return out;
    }

    /* ***************************************
     * Enabled
     *****************************************/

    /** Enables or disables an object as an undoable edit. */
    public void setEnabled(IFXObject object, boolean enabled) {
        // Only FXObject can be toggled. Nothing is pushed when the state already matches.
        if (object.isEnabled() == enabled || !(object instanceof FXObject target)) return;
        editor.historyView.pushHistory(Component.translatable(enabled
                ? "photon.fx_instance.enable" : "photon.fx_instance.disable"), EditAction.of(
                () -> { target.setEnabled(enabled); changed(); },
                () -> { target.setEnabled(!enabled); changed(); }));
    }

    /* ***************************************
     * Removed children
     *****************************************/

    /** Recreates a removed template object from the template, as an undoable edit. */
    public void restoreRemoved(FXInstanceObject instance, UUID source) {
        var restored = recreate(instance, source);
        if (restored == null) return;
        editor.historyView.pushHistory(Component.translatable("photon.fx_instance.restore"), EditAction.of(
                () -> { attach(instance, source, restored); changed(); editor.reloadEffect(); },
                () -> { editor.hierarchyView.removeSceneObject(restored); changed(); editor.reloadEffect(); }));
    }

    private void attach(FXInstanceObject instance, UUID source, IFXObject restored) {
        var template = instance.getPlacement().template();
        var parentSource = template.parent(source);
        var runtime = editor.runtime;
        // A root-level source, a missing runtime, or a template parent that is no longer in the
        // runtime all attach the object to the instance.
        var parentObject = InstanceIds.ROOT.equals(parentSource) || runtime == null
                ? null : runtime.objects.get(InstanceIds.xor(instance.id(), parentSource));
        var parent = parentObject == null ? instance : parentObject;
        restored.transform().parent(parent.transform(), false);
        editor.hierarchyView.addSceneObject(restored);

        // The index counts only the siblings that come before it in the template.
        var order = template.children(parentSource);
        int index = 0;
        for (var sibling : parent.transform().children()) {
            if (sibling == restored.transform()) break;
            var siblingSource = InstanceIds.xor(sibling.sceneObject().id(), instance.id());
            if (order.contains(siblingSource) && order.indexOf(siblingSource) < order.indexOf(source)) index++;
        }
        restored.transform().setSiblingIndex(index);
    }

    @Nullable
    private IFXObject recreate(FXInstanceObject instance, UUID source) {
        var placement = instance.getPlacement();
        if (placement == null || !placement.isPlaced() || !placement.template().contains(source)) return null;
        var template = placement.template();
        var remapper = new InstanceIds.Remapper(template.idMap(instance.id()));
        var all = new ArrayList<UUID>();
        collect(template, source, all);
        var objects = new HashMap<UUID, IFXObject>();
        for (var id : all) {
            var data = remapper.apply(template.object(id));
            var sourceParent = template.parent(id);
            // The parent id is written into the data before deserializing. Top-level objects point
            // at the instance and the others at the remapped id of their template parent.
            InstanceTags.setParent(data, InstanceIds.ROOT.equals(sourceParent)
                    ? instance.id() : InstanceIds.xor(instance.id(), sourceParent));
            var object = IFXObject.deserializeWrapper(data);
            if (object != null) objects.put(id, object);
        }
        for (var id : all) {
            var object = objects.get(id);
            var parent = objects.get(template.parent(id));
            // The source object itself is left unparented here, and attach places it later.
            if (object != null && parent != null && !id.equals(source)) object.transform().parent(parent.transform(), false);
        }
        return objects.get(source);
    }

    private static void collect(InstanceTemplate template, UUID id, List<UUID> out) {
        out.add(id);
        for (var child : template.children(id)) collect(template, child, out);
    }

    /* ***************************************
     * Revert all
     *****************************************/

    /**
     * Reverts every placed object, restores removed ones and removes added ones, all in one history entry.
     */
    public void revertAll(FXInstanceObject instance) {
        var placement = instance.getPlacement();
        if (placement == null || !placement.isPlaced()) return;
        refreshRoles();
        var forward = new ArrayList<Runnable>();
        var backward = new ArrayList<Runnable>();
        instance.executeAll(object -> {
            // Only objects placed by this instance are reverted. Objects of nested instances are
            // left alone.
            if (!(object instanceof IFXObject it) || role(it) != Role.PLACED || owners.get(it) != instance) return;
            var pristine = pristineData(it);
            if (pristine == null) return;
            // Objects already equal to their template are skipped.
            var before = currentData(it);
            // Comparing with the live structure ignores id, parent and children, so only real data
            // differences count.
            if (withLiveStructure(it, pristine).equals(before)) return;
            forward.add(() -> read(it, pristine));
            backward.add(() -> read(it, before));
        });
        for (var source : recordOf(instance).removed()) {
            // Removed objects are recreated once at this point, so every redo and undo reuses the
            // same objects.
            var was = recreate(instance, source);
            if (was == null) continue;
            forward.add(() -> attach(instance, source, was));
            backward.add(() -> editor.hierarchyView.removeSceneObject(was));
        }
        for (var top : addedTops(instance)) {
            // The parent and index are captured before removal so that undo puts the object back
            // in the same place.
            var parent = top.transform().parent();
            int index = top.transform().getSiblingIndex();
            forward.add(() -> editor.hierarchyView.removeSceneObject(top));
            backward.add(() -> {
                top.transform().parent(parent, false);
                editor.hierarchyView.addSceneObject(top);
                top.transform().setSiblingIndex(index);
            });
        }
        if (forward.isEmpty()) return;
        editor.historyView.pushHistory(Component.translatable("photon.fx_instance.revert_all"), EditAction.of(
                () -> { forward.forEach(Runnable::run); changed(); editor.reloadEffect(); },
                () -> { for (int i = backward.size() - 1; i >= 0; i--) backward.get(i).run(); changed(); editor.reloadEffect(); }));
        editor.inspectorView.clear();
    }

    /* ***************************************
     * Remove unused
     *****************************************/

    /** Clears the placement's unused overrides, as an undoable edit. */
    public void removeUnused(FXInstanceObject instance) {
        var placement = instance.getPlacement();
        if (placement == null || placement.unused().isPristine()) return;
        // The original placement is captured for undo. The cleared one only drops the unused
        // overrides.
        var cleared = placement.withUnused(InstanceRecord.EMPTY);
        editor.historyView.pushHistory(Component.translatable("photon.fx_instance.remove_unused"), EditAction.of(
                () -> { instance.setPlacement(cleared); changed(); },
                () -> { instance.setPlacement(placement); changed(); }));
    }

    /* ***************************************
     * Tick bridge
     *****************************************/

    /** Refreshes all instances when the FX generation has changed. */
    public void tick() {
        var now = FXHelper.generation();
        // Instances are refreshed only when the FX generation has moved since the last tick.
        if (now == generation) return;
        generation = now;
        for (var instance : instances()) refresh(instance);
    }

    public void refresh(FXInstanceObject instance) {
        var placement = instance.getPlacement();
        if (placement == null || placement.fx() == null) return;
        var current = FXInstances.templates().lookup(placement.fx());
        // Nothing happens unless the lookup finds a template that is not the same reference as the
        // current one.
        if (!(current instanceof InstanceBaker.Found found) || found.template() == placement.template()) return;
        // Same content: only the template reference is swapped.
        if (placement.isPlaced() && found.template().sameContent(placement.template())) {
            instance.setPlacement(placement.withTemplate(found.template()));
            changed();
            return;
        }
        var placed = placeAgain(instance, placement.fx());
        if (placed != null) swap(instance, placed, null, "photon.fx_instance.refresh");
    }

    /* ***************************************
     * Replace
     *****************************************/

    public void replace(FXInstanceObject instance, Identifier fx) {
        var placement = instance.getPlacement();
        if (placement == null || fx.equals(placement.fx())) return;
        if (refusedAsCycle(fx)) return;
        var placed = placeAgain(instance, fx);
        if (placed == null) {
            FXFileActions.notify(editor, "photon.fx_instance", Component.translatable("photon.fx_instance.unreadable", fx.toString()));
            return;
        }
        swap(instance, placed, fx, "photon.fx_instance.replace");
    }

    /**
     * Places the instance again for the given effect, carrying its current overrides. Added objects are passed as
     * stubs holding only their id and parent.
     */
    @Nullable
    private Placed placeAgain(FXInstanceObject instance, Identifier fx) {
        // The record is computed directly rather than read from the cache, so the overrides
        // carried over are current.
        var record = computeRecord(instance);
        var data = Objects.requireNonNull(instance.serializeWrapper()).copy();
        var carried = InstanceTags.data(data);
        // The timeline and old overrides are dropped so the baker rebuilds them. Overrides are
        // re-added from the live record only when it is not pristine.
        carried.remove("timeline");
        carried.remove("overrides");
        carried.putString("fx", fx.toString());
        if (!record.isPristine()) carried.put("overrides", record.write());
        var anchors = new ArrayList<CompoundTag>();
        var runtime = editor.runtime;
        for (var added : record.added()) {
            // Added objects that are no longer in the runtime get no stub.
            var object = runtime == null ? null : runtime.objects.get(added.object());
            if (object == null) continue;
            var transform = new CompoundTag();
            transform.putString("id", object.id().toString());
            var parent = object.transform().parent();
            if (parent != null) transform.putString("_parentId", parent.sceneObject().id().toString());
            var anchor = new CompoundTag();
            // A stub carries only the id and an optional parent under data.transform. The baker
            // reports where it ends up, and no object is built from it.
            anchor.put("data", new CompoundTag());
            anchor.getCompoundOrEmpty("data").put("transform", transform);
            anchors.add(anchor);
        }
        return place(data, anchors);
    }

    /* ***************************************
     * Twin structure
     *****************************************/

    /** Parents for everything under the instance, and each object's children in order. */
    private record Layout(Map<IFXObject, IFXObject> parents, Map<IFXObject, List<IFXObject>> children) {}

    /** The current parents and children of everything under the instance. */
    private static Layout layoutOf(FXInstanceObject instance) {
        var parents = new LinkedHashMap<IFXObject, IFXObject>();
        var children = new LinkedHashMap<IFXObject, List<IFXObject>>();
        instance.executeAll(scene -> {
            if (!(scene instanceof IFXObject object)) return;
            var kids = new ArrayList<IFXObject>();
            for (var child : object.transform().children()) {
                if (child.sceneObject() instanceof IFXObject fx) kids.add(fx);
            }
            children.put(object, kids);
            var parent = object.transform().parent();
            if (object != instance && parent != null && parent.sceneObject() instanceof IFXObject fx) parents.put(object, fx);
        });
        return new Layout(parents, children);
    }

    /** Moves the instance's subtree into the given layout. */
    private void apply(FXInstanceObject instance, Layout layout) {
        var before = layoutOf(instance);
        // Detach everything whose parent changes.
        layout.parents().forEach((child, parent) -> {
            var current = child.transform().parent();
            // Only children whose current parent differs are detached. Those already in place stay
            // attached and keep their sibling position until the reorder below.
            if (current != null && current.sceneObject() != parent) child.transform().parent(null, false);
        });
        // Remove what the layout no longer has.
        before.parents().forEach((child, parent) -> {
            // An object is removed only if its old parent is the instance or still in the layout.
            // Descendants of a removed object go with it and are not removed one by one.
            if (!layout.parents().containsKey(child) && (parent == instance || layout.parents().containsKey(parent))) {
                editor.hierarchyView.removeSceneObject(child);
            }
        });
        // Attach the detached ones, noting those not yet in the runtime.
        var arriving = new ArrayList<IFXObject>();
        layout.parents().forEach((child, parent) -> {
            if (child.transform().parent() != null) return;
            // An object not yet in the runtime's scene comes from the fresh placement and must be
            // added, not just re-parented.
            if (child.getScene() != editor.runtime) arriving.add(child);
            child.transform().parent(parent.transform(), false);
        });
        // Only the topmost arriving objects are added; their subtrees come with them.
        for (var object : arriving) {
            // An arriving object whose parent also arrives is skipped, because it comes along with
            // that parent.
            if (!arriving.contains(layout.parents().get(object))) editor.hierarchyView.addSceneObject(object);
        }
        // Each parent's child id list is rebuilt from its actual children before the sibling
        // indices are set.
        layout.children().keySet().forEach(parent -> parent.transform()._setInternalChildID(
                parent.transform().children().stream().map(Transform::id).toList()));
        layout.children().forEach((parent, kids) -> {
            int index = 0;
            for (var child : kids) {
                // Kids listed here but attached elsewhere are skipped, so the indices count only
                // real children.
                if (child.transform().parent() == parent.transform()) child.transform().setSiblingIndex(index++);
            }
        });
    }

    /**
     * Replaces the instance's placement with a freshly placed one as a single undoable action. Placed objects whose ids
     * survive are kept and get the new data; added objects are re-homed.
     */
    private void swap(FXInstanceObject instance, Placed placed, @Nullable Identifier newFx, String history) {
        if (editor.runtime == null) return;
        // The caches are dropped and the roles recomputed so that placed0 reflects the tree as it
        // is now.
        changed();
        refreshRoles();
        var fresh = placed.instance();
        var newPlacement = fresh.getPlacement();
        var template = newPlacement.template();
        // Anchored added objects outside the subtree are included, so undo puts them back under
        // their current parents.
        var forward = withAnchoredOutside(layoutOf(instance), instance, placed.addedParents().keySet());

        // The instance's current placed objects, by id.
        var placed0 = new HashMap<UUID, IFXObject>();
        forward.parents().keySet().forEach(object -> {
            if (role(object) == Role.PLACED && owners.get(object) == instance) placed0.put(object.id(), object);
        });
        // Each new object maps to the kept object with its id, or to itself.
        var adopt = new HashMap<UUID, IFXObject>();
        var priming = new IdentityHashMap<IFXObject, CompoundTag[]>();
        var standIns = new ArrayList<IFXObject>();
        fresh.executeAll(scene -> {
            if (scene == fresh || !(scene instanceof IFXObject object)) return;
            IFXObject previous = placed0.get(object.id());
            if (previous != null) {
                // Index 0 holds the kept object's current data and index 1 holds the fresh
                // object's data. Redo reads index 1 into the kept object and undo reads index 0,
                // so kept objects change data but keep their identity.
                priming.put(previous, new CompoundTag[]{currentData(previous), currentData(object)});
                standIns.add(object);
            }
            // A new id maps to the kept object with that id, or else to the fresh object.
            adopt.put(object.id(), previous != null ? previous : object);
        });

        // Parents as the new placement has them, mapped onto kept objects.
        var replacement = new LinkedHashMap<IFXObject, IFXObject>();
        fresh.executeAll(scene -> {
            if (scene == fresh || !(scene instanceof IFXObject object)) return;
            var parent = object.transform().parent();
            // A parent that is the fresh instance, or no parent, maps to the instance being
            // edited.
            var mapped = parent == null || parent.sceneObject() == fresh ? null : adopt.get(parent.sceneObject().id());
            replacement.put(adopt.get(object.id()), mapped == null ? instance : mapped);
        });

        // Fresh objects that a kept object replaces are detached from the fresh tree. They are
        // never placed in the runtime.
        standIns.forEach(object -> object.transform().parent(null, false));
        // Everything else keeps its parent, or the one the baker gave its anchor.
        forward.parents().forEach((object, parent) -> {
            // Kept placed objects already got their parents from the new placement above.
            if (placed0.containsKey(object.id())) return;
            var keep = placed.addedParents().get(object.id());
            if (keep != null) {
                // An anchor resolved to the instance id goes directly under the instance.
                var kept = keep.equals(instance.id()) ? null : adopt.get(keep);
                replacement.put(object, kept == null ? instance : kept);
            } else {
                // A parent dropped from the placement hands its children to the instance.
                replacement.put(object, placed0.containsKey(parent.id()) && !adopt.containsKey(parent.id()) ? instance : parent);
            }
        });

        var children = new LinkedHashMap<IFXObject, List<IFXObject>>();
        replacement.forEach((object, parent) -> children.computeIfAbsent(parent, it -> new ArrayList<>()).add(object));
        children.forEach((parent, kids) -> kids.sort(Comparator.comparingInt(child -> rank(instance, template, forward, parent, child))));
        var replacementLayout = new Layout(replacement, children);

        var oldPlacement = instance.getPlacement();
        var oldFx = instance.getFx();
        // The track lists are copied because setTimeline clears the live list. A shared reference
        // would be emptied.
        var backward = new ArrayList<Track>(instance.getTimeline().tracks());
        var forwardTracks = new ArrayList<Track>(fresh.getTimeline().tracks());

        editor.historyView.pushHistory(Component.translatable(history), EditAction.of(
                () -> {
                    apply(instance, replacementLayout);
                    priming.forEach((object, old) -> read(object, old[1]));
                    setTimeline(instance, forwardTracks);
                    instance.setPlacement(newPlacement);
                    // Redo sets the effect only when replacing, while undo always restores the old
                    // one.
                    if (newFx != null) instance.setFx(newFx);
                    changed();
                    editor.reloadEffect();
                },
                () -> {
                    apply(instance, forward);
                    priming.forEach((object, old) -> read(object, old[0]));
                    setTimeline(instance, backward);
                    instance.setPlacement(oldPlacement);
                    instance.setFx(oldFx);
                    changed();
                    editor.reloadEffect();
                }));
    }

    /** Adds the anchored objects that lie outside the instance's subtree, with their current parents and siblings. */
    private Layout withAnchoredOutside(Layout layout, FXInstanceObject instance, Set<UUID> anchored) {
        var runtime = editor.runtime;
        if (runtime == null) return layout;
        var parents = new LinkedHashMap<>(layout.parents());
        var children = new LinkedHashMap<>(layout.children());
        for (var source : anchored) {
            var object = runtime.objects.get(source);
            if (object == null || object == instance || parents.containsKey(object)) continue;
            var parent = object.transform().parent();
            if (parent == null || !(parent.sceneObject() instanceof IFXObject fx)) continue;
            parents.put(object, fx);
            children.computeIfAbsent(fx, it -> {
                var kids = new ArrayList<IFXObject>();
                for (var child : parent.children()) {
                    if (child.sceneObject() instanceof IFXObject attached) kids.add(attached);
                }
                return kids;
            });
        }
        return new Layout(parents, children);
    }

    /**
     * Template objects in template order; others after them in their previous order, and last if they had none.
     */
    private static int rank(FXInstanceObject instance, InstanceTemplate template, Layout forward, IFXObject parent, IFXObject child) {
        var source = InstanceIds.xor(child.id(), instance.id());
        if (template.contains(source)) return template.children(template.parent(source)).indexOf(source);
        var previous = forward.children().getOrDefault(parent, List.of()).indexOf(child);
        // Template objects rank by their index among their template siblings, which starts at 0.
        // Other objects rank at 1,000,000 plus their previous index, and objects with no previous
        // index rank last. For example, a template child at index 2 sorts before an added object
        // that was first, because 2 is less than 1,000,000. The ordering holds only while template
        // sibling lists stay under 1,000,000 entries.
        return previous < 0 ? Integer.MAX_VALUE : 1_000_000 + previous;
    }

    /** Replaces the contents of the instance's track list. */
    private static void setTimeline(FXInstanceObject instance, List<Track> tracks) {
        // The list is cleared and refilled in place, so the timeline keeps the same list object.
        instance.getTimeline().tracks().clear();
        instance.getTimeline().tracks().addAll(tracks);
    }

}
