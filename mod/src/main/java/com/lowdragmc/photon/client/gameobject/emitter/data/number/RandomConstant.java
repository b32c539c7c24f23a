package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import net.minecraft.nbt.CompoundTag;

import java.util.function.Supplier;

/** A number between {@code a} and {@code b}, drawn once per random. */
public class RandomConstant implements NumberFunction {
    private final float a, b;

    public RandomConstant(Number a, Number b) {
        this.a = a.floatValue();
        this.b = b.floatValue();
    }

    @Override
    public Number get(float t, Supplier<Float> random) {
        return a + (b - a) * random.get();
    }

    @Override
    public CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("type", "random_constant");
        tag.putFloat("a", a);
        tag.putFloat("b", b);
        return tag;
    }
}
