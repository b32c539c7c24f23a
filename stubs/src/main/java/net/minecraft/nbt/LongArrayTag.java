// Stand-in for the game's NBT tags: an array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

public final class LongArrayTag implements Tag {
    private final long[] data;

    /** Keeps {@code data} itself, without copying. */
    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        var out = new StringJoiner(",", "[L;", "]");
        for (long v : data) out.add(v + "L");
        return out.toString();
    }
}
