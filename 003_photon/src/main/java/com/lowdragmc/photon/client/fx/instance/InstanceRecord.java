/*
 * Holds an instance's changes as three immutable lists and converts them to and from a compound
 * tag. write() stores them under "modified", "removed" and "added", with ids as strings, and
 * read() parses them back. Equality, hashing and text all go through write().
 */
package com.lowdragmc.photon.client.fx.instance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.jetbrains.annotations.Nullable;

/**
 * An instance's modification record:
 *
 * <ul>
 *   <li>{@code modified} — changes to existing objects, each with its target id</li>
 *   <li>{@code removed} — ids of removed objects</li>
 *   <li>{@code added} — {@code (target, object)} id pairs for added objects</li>
 * </ul>
 */
public final class InstanceRecord {

    /**
     * Shared empty record; read returns it for a null or empty tag, so callers may get this exact
     * instance back.
     */
    public static final InstanceRecord EMPTY = new InstanceRecord(List.of(), List.of(), List.of());

    public record Modification(UUID target, NbtPatch.Change change) {
    }

    public record Added(UUID target, UUID object) {
    }

    private final List<Modification> modified;
    private final List<UUID> removed;
    private final List<Added> added;

    public InstanceRecord(List<Modification> modified, List<UUID> removed, List<Added> added) {
        // List.copyOf takes a snapshot, so later edits to the caller's lists do not reach the
        // record, and it throws on null elements; the accessors return these unmodifiable copies.
        this.modified = List.copyOf(modified);
        this.removed = List.copyOf(removed);
        this.added = List.copyOf(added);
    }

    public List<Modification> modified() {
        return modified;
    }

    public List<UUID> removed() {
        return removed;
    }

    public List<Added> added() {
        return added;
    }

    /** True when the record holds no changes. */
    public boolean isPristine() {
        return modified.isEmpty() && removed.isEmpty() && added.isEmpty();
    }

    public CompoundTag write() {
        var tag = new CompoundTag();
        // Empty lists are left out, so a pristine record writes an empty compound, which read maps
        // straight back to EMPTY.
        if (!modified.isEmpty()) {
            var list = new ListTag();
            for (var modification : modified) {
                var change = modification.change().write();
                // The target is added to the same compound the change wrote, and read takes it
                // from that compound before handing the whole compound to NbtPatch.Change.read.
                change.putString("target", modification.target().toString());
                list.add(change);
            }
            tag.put("modified", list);
        }
        if (!removed.isEmpty()) {
            var list = new ListTag();
            for (var id : removed) {
                list.add(StringTag.valueOf(id.toString()));
            }
            tag.put("removed", list);
        }
        if (!added.isEmpty()) {
            var list = new ListTag();
            for (var entry : added) {
                var element = new CompoundTag();
                element.putString("target", entry.target().toString());
                element.putString("object", entry.object().toString());
                list.add(element);
            }
            tag.put("added", list);
        }
        return tag;
    }

    /**
     * Reconstructs a record, dropping unparseable entries rather than throwing.
     */
    public static InstanceRecord read(@Nullable CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return EMPTY;
        }
        var modified = new ArrayList<Modification>();
        var modifiedList = tag.getListOrEmpty("modified");
        for (int i = 0; i < modifiedList.size(); i++) {
            // A non-compound element comes back as an empty compound; its target is "", which
            // InstanceIds.parse rejects for not being 36 characters, so the entry is skipped.
            var element = modifiedList.getCompoundOrEmpty(i);
            var target = InstanceIds.parse(element.getStringOr("target", ""));
            var change = NbtPatch.Change.read(element);
            if (target != null && change != null) {
                modified.add(new Modification(target, change));
            }
        }
        var removed = new ArrayList<UUID>();
        var removedList = tag.getListOrEmpty("removed");
        for (int i = 0; i < removedList.size(); i++) {
            // A missing or non-string entry yields "", which fails to parse and is dropped.
            var id = InstanceIds.parse(removedList.getStringOr(i, ""));
            if (id != null) {
                removed.add(id);
            }
        }
        var added = new ArrayList<Added>();
        var addedList = tag.getListOrEmpty("added");
        for (int i = 0; i < addedList.size(); i++) {
            var element = addedList.getCompoundOrEmpty(i);
            var target = InstanceIds.parse(element.getStringOr("target", ""));
            var object = InstanceIds.parse(element.getStringOr("object", ""));
            // An added pair is kept only when both ids parse; one bad id drops the whole pair.
            if (target != null && object != null) {
                added.add(new Added(target, object));
            }
        }
        return new InstanceRecord(modified, removed, added);
    }

    @Override
    public boolean equals(Object other) {
        // Records compare by their written tags, so the same entries in a different list order are
        // not equal.
        return other instanceof InstanceRecord record && write().equals(record.write());
    }

    @Override
    public int hashCode() {
        // Hashing uses the same written form, which keeps it consistent with equals.
        return write().hashCode();
    }

    @Override
    public String toString() {
        return "InstanceRecord" + write();
    }
}
