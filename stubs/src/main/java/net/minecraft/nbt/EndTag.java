// Stand-in for the game's NBT tags: the end marker, also the element type of an empty list.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) {
        // no payload
    }

    @Override
    public String toString() {
        return "END";
    }
}
