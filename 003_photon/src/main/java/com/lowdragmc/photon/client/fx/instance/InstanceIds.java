package com.lowdragmc.photon.client.fx.instance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Instance identity arithmetic: ids are combined by xor-ing their bits.
 */
public final class InstanceIds {

    /** The root id (0,0). */
    public static final UUID ROOT = new UUID(0, 0);

    private InstanceIds() {
    }

    public static UUID xor(UUID a, UUID b) {
        return new UUID(a.getMostSignificantBits() ^ b.getMostSignificantBits(),
                a.getLeastSignificantBits() ^ b.getLeastSignificantBits());
    }

    /** A saved identity as text, or null when absent or damaged. */
    @Nullable
    public static UUID parse(@Nullable String text) {
        if (text == null || text.length() != 36) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException damaged) {
            return null;
        }
    }

    /** Two signed ints per half, most significant first. */
    public static int[] toInts(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new int[] { (int) (most >> 32), (int) most, (int) (least >> 32), (int) least };
    }

    public static UUID fromInts(int[] ints) {
        return new UUID(
                ((long) ints[0] << 32) | (ints[1] & 0xffffffffL),
                ((long) ints[2] << 32) | (ints[3] & 0xffffffffL));
    }

    /**
     * Rewrites every UUID in a tag tree, both the four-int arrays and their string forms.
     */
    public static final class Remapper {
        private final Map<UUID, UUID> ids;
        private final Map<String, String> strings = new HashMap<>();
        private final boolean rootArrays;

        public Remapper(Map<UUID, UUID> ids) {
            this(ids, false);
        }

        /**
         * @param rootArrays map the ROOT entry in int arrays too
         */
        public Remapper(Map<UUID, UUID> ids, boolean rootArrays) {
            this.ids = ids;
            this.rootArrays = rootArrays;
            ids.forEach((from, to) -> strings.put(from.toString(), to.toString()));
        }

        public Tag apply(Tag tag) {
            return switch (tag) {
                case CompoundTag compound -> apply(compound);
                case ListTag list -> {
                    var copy = new ListTag();
                    for (var element : list) {
                        copy.add(apply(element));
                    }
                    yield copy;
                }
                case IntArrayTag array when array.size() == 4 -> {
                    var id = fromInts(array.getAsIntArray());
                    var next = !rootArrays && ROOT.equals(id) ? null : ids.get(id);
                    yield next == null ? array.copy() : new IntArrayTag(toInts(next));
                }
                case StringTag string -> {
                    var next = strings.get(string.value());
                    yield next == null ? string : StringTag.valueOf(next);
                }
                default -> tag.copy();
            };
        }

        public CompoundTag apply(CompoundTag compound) {
            var copy = new CompoundTag();
            for (var key : compound.keySet()) {
                copy.put(key, apply(compound.get(key)));
            }
            return copy;
        }

        /** What an id maps to, or null when it is not mapped. */
        @Nullable
        public UUID map(UUID id) {
            return ids.get(id);
        }
    }
}
