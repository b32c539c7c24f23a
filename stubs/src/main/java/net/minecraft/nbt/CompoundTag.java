// Stand-in for the game's NBT tags: a map from string keys to tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * Keys keep their insertion order (for stable output); equality ignores it. The Optional getters are
 * empty when the key is absent or holds another kind of tag; the numeric ones accept any numeric tag.
 */
public final class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** A deep copy. */
    @Override
    public CompoundTag copy() {
        var copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    /** Entries (type id, name, payload), then {@link #TAG_END}. */
    @Override
    public void write(DataOutput out) throws IOException {
        for (var entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    // ---- map access ----

    /** Stores {@code tag} itself (no copy); returns the tag it replaced, or null. */
    public Tag put(String key, Tag tag) {
        return tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(tag, "tag"));
    }

    /** The tag under {@code key}, or null. */
    public Tag get(String key) {
        return tags.get(key);
    }

    /** Returns the removed tag, or null. */
    public Tag remove(String key) {
        return tags.remove(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** A live view of the keys. */
    public Set<String> keySet() {
        return tags.keySet();
    }

    /** A live view of the entries. */
    public Set<Map.Entry<String, Tag>> entrySet() {
        return tags.entrySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /**
     * Copies every entry of {@code other} into this one; where both hold a compound under the same key
     * they are merged recursively. Returns this.
     */
    public CompoundTag merge(CompoundTag other) {
        for (var entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag source && tags.get(entry.getKey()) instanceof CompoundTag target) {
                target.merge(source);
            } else {
                tags.put(entry.getKey(), value.copy());
            }
        }
        return this;
    }

    // ---- typed puts ----

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        put(key, DoubleTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    // ---- Optional getters ----

    private Optional<Tag> find(String key) {
        return Optional.ofNullable(tags.get(key));
    }

    public Optional<String> getString(String key) {
        return find(key).flatMap(Tag::asString);
    }

    public Optional<Byte> getByte(String key) {
        return find(key).flatMap(Tag::asByte);
    }

    public Optional<Short> getShort(String key) {
        return find(key).flatMap(Tag::asShort);
    }

    public Optional<Integer> getInt(String key) {
        return find(key).flatMap(Tag::asInt);
    }

    public Optional<Long> getLong(String key) {
        return find(key).flatMap(Tag::asLong);
    }

    public Optional<Float> getFloat(String key) {
        return find(key).flatMap(Tag::asFloat);
    }

    public Optional<Double> getDouble(String key) {
        return find(key).flatMap(Tag::asDouble);
    }

    /** A numeric tag, {@code true} when not zero. */
    public Optional<Boolean> getBoolean(String key) {
        return find(key).flatMap(Tag::asBoolean);
    }

    /** The stored compound itself, not a copy. */
    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    /** The stored list itself, not a copy. */
    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
    }

    /** The stored array itself, not a copy. */
    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? Optional.of(tag.getAsIntArray()) : Optional.empty();
    }

    // ---- defaulting getters ----

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    /** The stored compound itself when present; otherwise a new empty compound not attached to this one. */
    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    /** The stored list itself when present; otherwise a new empty list not attached to this one. */
    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    // ---- equality and text ----

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /** SNBT-like text, e.g. {@code {a:1,b:"x"}}; for logs and messages only. */
    @Override
    public String toString() {
        var out = new StringJoiner(",", "{", "}");
        tags.forEach((key, tag) ->
                out.add((PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)) + ":" + tag));
        return out.toString();
    }
}
