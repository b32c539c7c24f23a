// Stand-in for the game's NBT tags: an ordered list of tags, whose elements may be of mixed types.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * In the binary form a list has one element type; a mixed list is written as a list of compounds that
 * wrap each element under the empty key (see {@link #write}) and is unwrapped again by {@link NbtIo}.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    /** The key a wrapped element is stored under in the binary form of a mixed list. */
    static final String WRAPPER_KEY = "";

    private final List<Tag> list;

    public ListTag() {
        list = new ArrayList<>();
    }

    /** Holds the given tags themselves (not copies), in a list of its own. */
    public ListTag(Collection<? extends Tag> tags) {
        list = new ArrayList<>(tags.size());
        addAll(tags);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** A deep copy. */
    @Override
    public ListTag copy() {
        var copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    /**
     * Element type id, count, payloads. Empty: type {@link #TAG_END}. One type throughout: that type.
     * Otherwise (or when a compound element looks like a wrapper itself) every element that is not a
     * compound, and every compound that looks like a wrapper, goes inside a wrapper compound
     * {@code {"": element}}, and the list is written as a list of compounds.
     */
    @Override
    public void write(DataOutput out) throws IOException {
        byte type = list.isEmpty() ? TAG_END : list.getFirst().getId();
        boolean wrap = false;
        for (Tag tag : list) {
            if (tag.getId() != type || isWrapper(tag)) {
                wrap = true;
                break;
            }
        }
        out.writeByte(wrap ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            if (wrap && (!(tag instanceof CompoundTag) || isWrapper(tag))) {
                var wrapper = new CompoundTag();
                wrapper.put(WRAPPER_KEY, tag);
                wrapper.write(out);
            } else {
                tag.write(out);
            }
        }
    }

    /** Whether {@code tag} has the shape of a wrapper: a compound with the single key "". */
    static boolean isWrapper(Tag tag) {
        return tag instanceof CompoundTag compound && compound.size() == 1 && compound.contains(WRAPPER_KEY);
    }

    // ---- list operations (null elements are refused) ----

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void clear() {
        list.clear();
    }

    /** Inserts at {@code index}; any tag type is accepted, so this always returns true. */
    public boolean addTag(int index, Tag tag) {
        add(index, tag);
        return true;
    }

    /** Replaces the element at {@code index}; any tag type is accepted, so this always returns true. */
    public boolean setTag(int index, Tag tag) {
        set(index, tag);
        return true;
    }

    // ---- typed element access; an index out of range counts as absent ----

    private Optional<Tag> find(int index) {
        return index >= 0 && index < list.size() ? Optional.of(list.get(index)) : Optional.empty();
    }

    public Optional<String> getString(int index) {
        return find(index).flatMap(Tag::asString);
    }

    /** The stored compound itself, not a copy. */
    public Optional<CompoundTag> getCompound(int index) {
        return find(index).filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast);
    }

    public String getStringOr(int index, String fallback) {
        return getString(index).orElse(fallback);
    }

    public int getIntOr(int index, int fallback) {
        return find(index).flatMap(Tag::asInt).orElse(fallback);
    }

    public float getFloatOr(int index, float fallback) {
        return find(index).flatMap(Tag::asFloat).orElse(fallback);
    }

    public double getDoubleOr(int index, double fallback) {
        return find(index).flatMap(Tag::asDouble).orElse(fallback);
    }

    /** The stored compound itself when present; otherwise a new empty compound not attached to this list. */
    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    /** The stored list itself when present; otherwise a new empty list not attached to this list. */
    public ListTag getListOrEmpty(int index) {
        return find(index).filter(ListTag.class::isInstance).map(ListTag.class::cast).orElseGet(ListTag::new);
    }

    // ---- equality and text ----

    /** Equal only to another ListTag with equal elements in the same order. */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    /** SNBT-like text, e.g. {@code [1b,"x"]}; for logs and messages only. */
    @Override
    public String toString() {
        var out = new StringJoiner(",", "[", "]");
        for (Tag tag : list) out.add(tag.toString());
        return out.toString();
    }
}
