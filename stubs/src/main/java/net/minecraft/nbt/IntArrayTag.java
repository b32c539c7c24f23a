// Stand-in for the game's NBT tags: an array of ints.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

public final class IntArrayTag implements Tag {
    private final int[] data;

    /** Keeps {@code data} itself, without copying. */
    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /** The backing array itself. */
    public int[] getAsIntArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        var out = new StringJoiner(",", "[I;", "]");
        for (int v : data) out.add(Integer.toString(v));
        return out.toString();
    }
}
