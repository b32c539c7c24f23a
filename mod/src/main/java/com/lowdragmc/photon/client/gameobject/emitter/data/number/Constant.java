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
        // a colour (ARGB) is kept whole
        if (value instanceof Integer i) tag.putInt("value", i);
        else tag.putFloat("value", value.floatValue());
        return tag;
    }
}
