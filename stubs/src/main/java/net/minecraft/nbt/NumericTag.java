// Stand-in for the game's NBT tags: the common interface of the number tags.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default byte byteValue() {
        return getAsNumber().byteValue();
    }

    default short shortValue() {
        return getAsNumber().shortValue();
    }

    default int intValue() {
        return getAsNumber().intValue();
    }

    default long longValue() {
        return getAsNumber().longValue();
    }

    default float floatValue() {
        return getAsNumber().floatValue();
    }

    default double doubleValue() {
        return getAsNumber().doubleValue();
    }

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(getAsNumber());
    }

    @Override
    default Optional<Byte> asByte() {
        return Optional.of(byteValue());
    }

    @Override
    default Optional<Short> asShort() {
        return Optional.of(shortValue());
    }

    @Override
    default Optional<Integer> asInt() {
        return Optional.of(intValue());
    }

    @Override
    default Optional<Long> asLong() {
        return Optional.of(longValue());
    }

    @Override
    default Optional<Float> asFloat() {
        return Optional.of(floatValue());
    }

    @Override
    default Optional<Double> asDouble() {
        return Optional.of(doubleValue());
    }

    @Override
    default Optional<Boolean> asBoolean() {
        // Tests the double value for zero; the game's tags test the byte value, so 256L reads true
        // here but false there.
        return Optional.of(getAsNumber().doubleValue() != 0);
    }
}
