// Stand-in for the game's NBT tags: the common interface of all tag types, with the type ids.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** One NBT value. {@link #write} writes the payload only: no type id, no name. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    /** A deep copy; immutable tags may return themselves. */
    Tag copy();

    void write(DataOutput out) throws IOException;

    /** Present only for {@link StringTag}. */
    default Optional<String> asString() {
        return Optional.empty();
    }

    // The numeric views are present only for NumericTag, which overrides them.

    default Optional<Number> asNumber() {
        return Optional.empty();
    }

    default Optional<Byte> asByte() {
        return Optional.empty();
    }

    default Optional<Short> asShort() {
        return Optional.empty();
    }

    default Optional<Integer> asInt() {
        return Optional.empty();
    }

    default Optional<Long> asLong() {
        return Optional.empty();
    }

    default Optional<Float> asFloat() {
        return Optional.empty();
    }

    default Optional<Double> asDouble() {
        return Optional.empty();
    }

    /** A numeric tag reads as {@code true} when its value is not zero. */
    default Optional<Boolean> asBoolean() {
        return Optional.empty();
    }
}
