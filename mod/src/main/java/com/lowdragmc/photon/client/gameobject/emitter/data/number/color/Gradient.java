package com.lowdragmc.photon.client.gameobject.emitter.data.number.color;

import com.lowdragmc.lowdraglib2.math.GradientColor;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import java.util.function.Supplier;

/**
 * A colour over the normalised age: the gradient's ARGB at {@code t}.
 */
public class Gradient implements NumberFunction {
    private final GradientColor gradient;

    public Gradient(GradientColor gradient) {
        this.gradient = gradient;
    }

    @Override
    public Number get(float t, Supplier<Float> random) {
        return gradient.getColor(t);
    }

    /** {@code {type: "gradient", rgb: [t, r, g, b, …], alpha: [t, a, …]}}. */
    @Override
    public CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("type", "gradient");
        var rgb = new ListTag();
        for (var key : gradient.getRgbP()) for (float f : new float[]{key.x, key.y, key.z, key.w}) rgb.add(FloatTag.valueOf(f));
        var alpha = new ListTag();
        for (var key : gradient.getAP()) for (float f : new float[]{key.x, key.y}) alpha.add(FloatTag.valueOf(f));
        tag.put("rgb", rgb);
        tag.put("alpha", alpha);
        return tag;
    }

    public static Gradient read(CompoundTag tag) {
        var gradient = new GradientColor();
        var rgb = tag.getListOrEmpty("rgb");
        gradient.getRgbP().clear();
        for (int i = 0; i + 3 < rgb.size(); i += 4) gradient.addRGB(f(rgb.get(i)), f(rgb.get(i + 1)), f(rgb.get(i + 2)), f(rgb.get(i + 3)));
        var alpha = tag.getListOrEmpty("alpha");
        gradient.getAP().clear();
        for (int i = 0; i + 1 < alpha.size(); i += 2) gradient.addAlpha(f(alpha.get(i)), f(alpha.get(i + 1)));
        return new Gradient(gradient);
    }

    private static float f(Tag tag) {
        return tag instanceof FloatTag value ? value.floatValue() : 0;
    }
}
