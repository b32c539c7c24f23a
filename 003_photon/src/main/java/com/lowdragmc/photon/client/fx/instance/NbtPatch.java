package com.lowdragmc.photon.client.fx.instance;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Turns two versions of one NBT structure into the field-level writes that change one into the other,
 * and applies such writes. A path is a list of compound keys and list indices; {@link #SIZE} under a
 * list names its length.
 */
public final class NbtPatch {

    public static final String SIZE = "size";

    private NbtPatch() {
    }

    public interface Rules {
        Rules NONE = new Rules() {
        };

        default boolean excluded(List<String> path) {
            return false;
        }

        /** Whether this field must be written as a whole instead of being diffed into its parts. */
        default boolean atomic(List<String> path, Tag from, Tag to) {
            return false;
        }
    }

    /**
     * One field's difference: the write that makes {@code from} read {@code to}.
     *
     * @param value {@code null} with {@code remove} set to delete the field; otherwise the value to store
     */
    public record Change(List<String> path, @Nullable Tag value, boolean remove) {
        public Change {
            path = List.copyOf(path);
        }

        public static Change set(List<String> path, Tag value) {
            return new Change(path, value, false);
        }

        public static Change remove(List<String> path) {
            return new Change(path, null, true);
        }

        public CompoundTag write() {
            var tag = new CompoundTag();
            var segments = new ListTag();
            for (String segment : path) segments.add(StringTag.valueOf(segment));
            tag.put("path", segments);
            if (remove) tag.putBoolean("remove", true);
            else if (value != null) tag.put("value", value.copy());
            return tag;
        }

        @Nullable
        public static Change read(CompoundTag tag) {
            ListTag segments = tag.getListOrEmpty("path");
            if (segments.isEmpty()) return null;
            var path = new ArrayList<String>(segments.size());
            for (int i = 0; i < segments.size(); i++) path.add(segments.getStringOr(i, ""));
            if (tag.getBooleanOr("remove", false)) return remove(path);
            Tag value = tag.get("value");
            return value == null ? null : set(path, value.copy());
        }

        /** The path in address form: {@code a/b/2/c}. */
        public String describePath() {
            return String.join("/", path);
        }

        @Nullable
        public Tag value() {
            return value;
        }
    }

    /**
     * The changes that, applied to {@code from} with {@link #apply}, make it read like {@code to}.
     */
    public static List<Change> diff(CompoundTag from, CompoundTag to) {
        return diff(from, to, Rules.NONE);
    }

    public static List<Change> diff(CompoundTag from, CompoundTag to, Rules rules) {
        var out = new ArrayList<Change>();
        diffCompound(new ArrayList<>(), from, to, rules, out);
        return out;
    }

    private static void diffCompound(List<String> path, CompoundTag from, CompoundTag to, Rules rules, List<Change> out) {
        for (String key : new TreeSet<>(to.keySet())) {
            List<String> at = append(path, key);
            if (rules.excluded(at)) continue;
            Tag target = to.get(key);
            Tag source = from.get(key);
            if (source == null) {
                out.add(Change.set(at, target.copy()));
                continue;
            }
            if (source.equals(target)) continue;
            diffValue(at, source, target, rules, out);
        }
        for (String key : new TreeSet<>(from.keySet())) {
            if (to.contains(key)) continue;
            List<String> at = append(path, key);
            if (!rules.excluded(at)) out.add(Change.remove(at));
        }
    }

    private static void diffValue(List<String> path, Tag from, Tag to, Rules rules, List<Change> out) {
        if (rules.atomic(path, from, to)) {
            out.add(Change.set(path, to.copy()));
        } else if (from instanceof CompoundTag source && to instanceof CompoundTag target) {
            diffCompound(path, source, target, rules, out);
        } else if (from instanceof ListTag source && to instanceof ListTag target && sameElementType(source, target)) {
            diffList(path, source, target, rules, out);
        } else {
            out.add(Change.set(path, to.copy()));
        }
    }

    /**
     * Elementwise. When {@code to} is shorter, a {@link #SIZE} change records the new length so
     * {@link #apply} can drop the trailing elements.
     */
    private static void diffList(List<String> path, ListTag from, ListTag to, Rules rules, List<Change> out) {
        if (to.size() < from.size()) out.add(Change.set(append(path, SIZE), IntTag.valueOf(to.size())));
        int shared = Math.min(from.size(), to.size());
        for (int i = 0; i < shared; i++) {
            if (from.get(i).equals(to.get(i))) continue;
            diffValue(append(path, Integer.toString(i)), from.get(i), to.get(i), rules, out);
        }
        for (int i = from.size(); i < to.size(); i++) {
            out.add(Change.set(append(path, Integer.toString(i)), to.get(i).copy()));
        }
    }

    /** An empty list matches any element type. */
    private static boolean sameElementType(ListTag a, ListTag b) {
        return a.isEmpty() || b.isEmpty() || a.getFirst().getId() == b.getFirst().getId();
    }

    private static List<String> append(List<String> path, String segment) {
        var out = new ArrayList<String>(path.size() + 1);
        out.addAll(path);
        out.add(segment);
        return out;
    }

    public record Result(CompoundTag tag, List<Change> unused) {
    }

    /**
     * Applies the changes to a copy of {@code onto}; {@code onto} itself is not touched. Changes that
     * could not be applied are returned in {@code unused}.
     */
    public static Result apply(CompoundTag onto, List<Change> changes) {
        CompoundTag result = onto.copy();
        var unused = new ArrayList<Change>();
        for (Change change : changes) {
            if (!applyOne(result, change)) unused.add(change);
        }
        return new Result(result, unused);
    }

    private static boolean applyOne(CompoundTag root, Change change) {
        List<String> path = change.path();
        if (path.isEmpty()) return false;
        Tag at = root;
        for (int i = 0; i < path.size() - 1; i++) {
            at = child(at, path.get(i));
            if (at == null) return false;
        }
        String last = path.getLast();
        if (at instanceof CompoundTag compound) {
            if (change.remove()) {
                if (!compound.contains(last)) return false;
                compound.remove(last);
                return true;
            }
            compound.put(last, change.value().copy());
            return true;
        }
        if (at instanceof ListTag list && !change.remove()) {
            return applyToList(list, last, change.value());
        }
        return false;
    }

    private static boolean applyToList(ListTag list, String segment, Tag value) {
        if (SIZE.equals(segment)) {
            if (!(value instanceof NumericTag size)) return false;
            int target = Math.max(0, size.intValue());
            while (list.size() > target) list.remove(list.size() - 1);
            return true;
        }
        int index = index(segment);
        if (index < 0 || index > list.size()) return false;
        Tag copy = value.copy();
        return index == list.size() ? list.addTag(index, copy) : list.setTag(index, copy);
    }

    @Nullable
    private static Tag child(Tag parent, String segment) {
        if (parent instanceof CompoundTag compound) return compound.get(segment);
        if (parent instanceof ListTag list) {
            int index = index(segment);
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }
        return null;
    }

    /** The segment as a list index, or -1 if it is not a plain number of at most nine digits. */
    private static int index(String segment) {
        if (segment.isEmpty() || segment.length() > 9) return -1;
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c < '0' || c > '9') return -1;
        }
        return Integer.parseInt(segment);
    }

    // ---- addressing ----

    @Nullable
    public static Tag get(CompoundTag data, List<String> path) {
        Tag at = data;
        for (int i = 0; i < path.size() && at != null; i++) at = child(at, path.get(i));
        return at;
    }

    /** Whether one path is a prefix of the other; the empty path overlaps every path. */
    public static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** Whether {@code path} ends in {@link #SIZE} under a list in {@code data}. */
    public static boolean isListSize(CompoundTag data, List<String> path) {
        if (path.isEmpty() || !SIZE.equals(path.getLast())) return false;
        return get(data, path.subList(0, path.size() - 1)) instanceof ListTag;
    }

    /**
     * Whether {@code data} already says what {@code change} says: a removed field is absent, a list is no
     * longer than a size change allows, or the field equals the value written.
     */
    public static boolean holds(CompoundTag data, Change change) {
        List<String> path = change.path();
        if (path.isEmpty()) return false;
        Tag at = get(data, path.subList(0, path.size() - 1));
        String last = path.getLast();
        if (change.remove()) return !(at instanceof CompoundTag compound) || !compound.contains(last);
        if (at instanceof ListTag list && SIZE.equals(last)) {
            return change.value() instanceof NumericTag size && list.size() <= Math.max(0, size.intValue());
        }
        return at != null && change.value().equals(child(at, last));
    }
}
