package com.lowdragmc.photon.client.gameobject.emitter.data.number.curve;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import net.minecraft.nbt.CompoundTag;

import java.util.function.Supplier;

/** A number between two curves, the blend drawn once per random. */
public class RandomCurve implements NumberFunction {
    private final Curve lower, upper;

    public RandomCurve(Curve lower, Curve upper) {
        this.lower = lower;
        this.upper = upper;
    }

    @Override
    public Number get(float t, Supplier<Float> random) {
        float a = lower.at(t), b = upper.at(t);
        return a + (b - a) * random.get();
    }

    @Override
    public CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("type", "random_curve");
        lower.writeInto(tag, "lower_");
        upper.writeInto(tag, "upper_");
        return tag;
    }

    public static RandomCurve read(CompoundTag tag) {
        return new RandomCurve(Curve.read(tag, "lower_"), Curve.read(tag, "upper_"));
    }
}
