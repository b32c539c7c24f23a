package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.Curve;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.RandomCurve;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import java.util.function.Supplier;

/**
 * A number over a particle's normalised age {@code t}, possibly drawn from a random in [0, 1).
 */
public interface NumberFunction {
    Number get(float t, Supplier<Float> random);

    static NumberFunction constant(Number value) {
        return new Constant(value);
    }

    /** A constant ARGB colour. */
    static NumberFunction color(int argb) {
        return new Constant(argb);
    }

    /** The saved form: {@code {type, ...}}. */
    CompoundTag write();

    /** Reads a saved number function; an unknown type is an error. */
    static NumberFunction read(Tag tag) {
        if (!(tag instanceof CompoundTag c)) throw new IllegalArgumentException("a number function is a compound");
        return switch (c.getStringOr("type", "")) {
            case "constant" -> new Constant(c.get("value") instanceof net.minecraft.nbt.IntTag i ? (Number) i.value() : c.getFloatOr("value", 0));
            case "random_constant" -> new RandomConstant(c.getFloatOr("a", 0), c.getFloatOr("b", 0));
            case "curve" -> Curve.read(c);
            case "random_curve" -> RandomCurve.read(c);
            case "gradient" -> Gradient.read(c);
            default -> throw new IllegalArgumentException("unknown number function " + c.getStringOr("type", ""));
        };
    }
}
