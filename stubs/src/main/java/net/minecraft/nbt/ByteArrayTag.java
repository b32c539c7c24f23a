// Stand-in for the game's NBT tags: an array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    /** Keeps {@code data} itself, without copying. */
    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        var out = new StringJoiner(",", "[B;", "]");
        for (byte b : data) out.add(b + "B");
        return out.toString();
    }
}
