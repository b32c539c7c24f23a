// Stand-in for the maker library's scene transform: a node of a parent/child tree with local position, rotation and scale.
package com.lowdragmc.lowdraglib2.math;

import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.ISceneObject;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The local values are relative to the parent; the world matrix is the parent's world matrix times
 * translate · rotate · scale. Besides the live links the transform keeps ids for linking after a load: a
 * stored parent id (set by loading or {@link #_setInternalParentID}, dropped by {@link #parent(Transform, boolean)})
 * and the ordered child-id list, which also holds children not linked yet. The owner of all objects links
 * them with {@code parent(byId(_getInternalParentID()), false)} and then calls {@link #rebuildChildOrder()}.
 */
public class Transform implements IPersistedSerializable {
    private UUID id = UUID.randomUUID();
    private final ISceneObject sceneObject;
    @Nullable
    private Transform parent;
    private final List<Transform> children = new ArrayList<>();
    private final Vector3f localPosition = new Vector3f();
    private final Quaternionf localRotation = new Quaternionf();
    private final Vector3f localScale = new Vector3f(1);
    @Nullable
    private UUID storedParentId;
    /** Child ids in child order; kept in step with the live children, and may list children not linked yet. */
    private final List<UUID> childIds = new ArrayList<>();

    public Transform(ISceneObject sceneObject) {
        this.sceneObject = sceneObject;
    }

    public UUID id() {
        return id;
    }

    public ISceneObject sceneObject() {
        return sceneObject;
    }

    // ---- hierarchy ----

    @Nullable
    public Transform parent() {
        return parent;
    }

    /**
     * Moves this transform under {@code newParent} (null: no parent), as its last child. With {@code keepWorld}
     * the world position, rotation and scale stay and the local values are recomputed; otherwise the local
     * values stay. Parenting to itself or to one of its descendants is refused.
     */
    public void parent(@Nullable Transform newParent, boolean keepWorld) {
        if (newParent != null && newParent.isInheritedParent(this)) {
            throw new IllegalArgumentException("Cannot parent " + this + " to itself or its descendant " + newParent);
        }
        storedParentId = null;
        if (newParent == parent) return;
        Matrix4f world = keepWorld ? localToWorldMatrix() : null;
        if (parent != null) {
            parent.children.remove(this);
            parent.childIds.remove(id);
        }
        parent = newParent;
        if (newParent != null) {
            newParent.children.add(this);
            if (!newParent.childIds.contains(id)) newParent.childIds.add(id);
        }
        if (world != null) setLocalFromWorld(world);
    }

    /** The live children, in order (a read-only view). */
    public List<Transform> children() {
        return Collections.unmodifiableList(children);
    }

    /** The index among the parent's children; 0 without a parent. */
    public int getSiblingIndex() {
        return parent == null ? 0 : parent.children.indexOf(this);
    }

    /** Moves this transform to the given index (clamped) among its parent's children; nothing without a parent. */
    public void setSiblingIndex(int index) {
        if (parent == null) return;
        List<Transform> siblings = parent.children;
        siblings.remove(this);
        siblings.add(Math.clamp(index, 0, siblings.size()), this);
        // the id list follows the live order; ids of children not linked yet go after them
        List<UUID> ids = new ArrayList<>(siblings.size());
        for (Transform sibling : siblings) ids.add(sibling.id);
        for (UUID pending : parent.childIds) if (!ids.contains(pending)) ids.add(pending);
        parent.childIds.clear();
        parent.childIds.addAll(ids);
    }

    /** Whether {@code other} is this transform or one of its ancestors. */
    public boolean isInheritedParent(Transform other) {
        for (Transform t = this; t != null; t = t.parent) {
            if (t == other) return true;
        }
        return false;
    }

    // ---- local values (getters return copies, setters copy in) ----

    public Vector3f localPosition() {
        return new Vector3f(localPosition);
    }

    public void localPosition(Vector3f position) {
        localPosition.set(position);
    }

    public Quaternionf localRotation() {
        return new Quaternionf(localRotation);
    }

    public void localRotation(Quaternionf rotation) {
        localRotation.set(rotation);
    }

    public Vector3f localScale() {
        return new Vector3f(localScale);
    }

    public void localScale(Vector3f scale) {
        localScale.set(scale);
    }

    // ---- world values ----

    /** The world position. */
    public Vector3f position() {
        return localToWorldMatrix().getTranslation(new Vector3f());
    }

    /** Moves this transform to the given world position. */
    public void position(Vector3f world) {
        if (parent == null) {
            localPosition.set(world);
        } else {
            parent.worldToLocalMatrix().transformPosition(world, localPosition);
        }
    }

    /** A new matrix: the parent's world matrix times translate · rotate · scale. */
    public Matrix4f localToWorldMatrix() {
        Matrix4f local = new Matrix4f().translationRotateScale(localPosition, localRotation, localScale);
        return parent == null ? local : parent.localToWorldMatrix().mul(local);
    }

    /** A new matrix: the inverse of {@link #localToWorldMatrix()}. */
    public Matrix4f worldToLocalMatrix() {
        return localToWorldMatrix().invert();
    }

    /** Sets the local values so that the world matrix becomes {@code world} (as far as TRS can express it). */
    private void setLocalFromWorld(Matrix4f world) {
        Matrix4f local = parent == null ? new Matrix4f(world) : parent.worldToLocalMatrix().mul(world);
        local.getTranslation(localPosition);
        local.getScale(localScale);
        if (local.determinant3x3() < 0) localScale.x = -localScale.x;
        new Matrix4f(local)
                .scale(inverse(localScale.x), inverse(localScale.y), inverse(localScale.z))
                .getNormalizedRotation(localRotation);
    }

    private static float inverse(float value) {
        return value == 0 ? 1 : 1 / value;
    }

    // ---- ids for linking after a load ----

    /** The stored parent id, else the live parent's id, else null. */
    @Nullable
    public UUID _getInternalParentID() {
        return storedParentId != null ? storedParentId : parent != null ? parent.id : null;
    }

    public void _setInternalParentID(@Nullable UUID parentId) {
        storedParentId = parentId;
    }

    /** A copy of the child-id list, in child order. */
    public List<UUID> _getInternalChildID() {
        return new ArrayList<>(childIds);
    }

    public void _setInternalChildID(List<UUID> ids) {
        childIds.clear();
        childIds.addAll(ids);
    }

    public void _setInternalID(UUID newId) {
        if (parent != null) {
            int at = parent.childIds.indexOf(id);
            if (at >= 0) parent.childIds.set(at, newId);
        }
        id = newId;
    }

    /**
     * Orders the live children by the child-id list; children not in the list keep their relative order at
     * the end (and their ids are appended to the list).
     */
    public void rebuildChildOrder() {
        Map<UUID, Integer> order = new HashMap<>();
        for (int i = 0; i < childIds.size(); i++) order.putIfAbsent(childIds.get(i), i);
        children.sort((a, b) -> Integer.compare(order.getOrDefault(a.id, Integer.MAX_VALUE),
                order.getOrDefault(b.id, Integer.MAX_VALUE)));
        for (Transform child : children) if (!order.containsKey(child.id)) childIds.add(child.id);
    }

    // ---- NBT ----

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        UUID parentId = _getInternalParentID();
        if (parentId != null) tag.putString("_parentId", parentId.toString());
        ListTag kids = new ListTag();
        for (UUID child : childIds) kids.add(StringTag.valueOf(child.toString()));
        tag.put("_childrenId", kids);
        tag.put("localPosition", floats(localPosition.x, localPosition.y, localPosition.z));
        tag.put("localRotation", floats(localRotation.x, localRotation.y, localRotation.z, localRotation.w));
        tag.put("localScale", floats(localScale.x, localScale.y, localScale.z));
        return tag;
    }

    /**
     * Sets the id and the local values, and stores the parent and child ids without linking (a missing
     * {@code _parentId} stores none). Absent or malformed entries leave the value as it was.
     */
    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        tag.getString("id").map(Transform::uuid).ifPresent(this::_setInternalID);
        storedParentId = tag.getString("_parentId").map(Transform::uuid).orElse(null);
        tag.getList("_childrenId").ifPresent(list -> {
            List<UUID> ids = new ArrayList<>(list.size());
            for (Tag element : list) element.asString().map(Transform::uuid).ifPresent(ids::add);
            _setInternalChildID(ids);
        });
        float[] p = floats(tag, "localPosition", 3);
        if (p != null) localPosition.set(p[0], p[1], p[2]);
        float[] r = floats(tag, "localRotation", 4);
        if (r != null) localRotation.set(r[0], r[1], r[2], r[3]);
        float[] s = floats(tag, "localScale", 3);
        if (s != null) localScale.set(s[0], s[1], s[2]);
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    @Nullable
    private static float[] floats(CompoundTag tag, String key, int count) {
        ListTag list = tag.getList(key).orElse(null);
        if (list == null || list.size() != count) return null;
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            var value = list.get(i).asFloat();
            if (value.isEmpty()) return null;
            values[i] = value.get();
        }
        return values;
    }

    @Nullable
    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Transform[" + id + "]";
    }
}
