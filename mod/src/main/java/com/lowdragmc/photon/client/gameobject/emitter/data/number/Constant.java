package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import net.minecraft.nbt.CompoundTag;

import java.util.function.Supplier;

/** The same number at every age. */
public class Constant implements NumberFunction {
    private final Number value;

    public Constant(Number value) {
        this.value = value;
    }

    @Override
    public Number get(float t, Supplier<Float> random) {
        return value;
    }

    @Override
    public CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("type", "constant");
        // a whole number (a colour's ARGB) is kept whole: a float holds 24 bits of it
        if (value instanceof Integer whole) tag.putInt("value", whole);
        else tag.putFloat("value", value.floatValue());
        return tag;
    }
}
