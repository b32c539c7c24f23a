/*
 * Keeps one time-sorted key map per channel and turns it into values: `sample` reads each channel
 * at a time, holding the first or last key outside the keyed span and the default where a channel
 * has no keys. `copy` gives independent key maps, and `write` and `read` carry the type, defaults,
 * range and keys through NBT, with the channel count set by the default value's length.
 */
package com.lowdragmc.photon.client.fx.timeline;

import com.lowdragmc.photon.client.fx.timeline.property.PropertyType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One animated property of a track: a key curve per channel, linear between keys; a channel without keys holds its
 * default value. {@code [min, max]} is the range kept with it, not a bound on the keys (a speed may go past 2).
 */
public class AnimatedProperty {
    private final PropertyType type;
    private final float[] defaultValue;
    private final List<TreeMap<Double, Float>> channels;
    private final float min, max;

    public AnimatedProperty(PropertyType type, float[] defaultValue, List<TreeMap<Double, Float>> channels, float min, float max) {
        this.type = type;
        // Cloned so later changes to the caller's array do not change the defaults.
        this.defaultValue = defaultValue.clone();
        // The list is kept as passed, so whoever built it shares these key maps.
        this.channels = channels;
        this.min = min;
        this.max = max;
    }

    /** One empty key curve per channel of the default value. */
    public static List<TreeMap<Double, Float>> seedChannels(float[] defaultValue) {
        var channels = new ArrayList<TreeMap<Double, Float>>();
        for (int i = 0; i < defaultValue.length; i++) channels.add(new TreeMap<>());
        return channels;
    }

    public PropertyType type() { return type; }

    /**
     * A key at a time the channel already holds replaces that key's value.
     */
    public void putKey(int channel, double time, float value) {
        channels.get(channel).put(time, value);
    }

    public int channelCount() { return channels.size(); }

    /** The key times of a channel, in order. */
    public java.util.Set<Double> keyTimes(int channel) { return java.util.Collections.unmodifiableSet(channels.get(channel).keySet()); }

    public void removeKey(int channel, double time) { channels.get(channel).remove(time); }

    public float[] sample(double time) {
        float[] out = new float[channels.size()];
        for (int i = 0; i < out.length; i++) {
            TreeMap<Double, Float> keys = channels.get(i);
            float v;
            if (keys.isEmpty()) v = defaultValue[i];
            else {
                // With keys 0→1 and 2→3, time 0.5 gives lo (0,1) and hi (2,3), so v = 1 +
                // (3−1)·0.5/2 = 1.5. A time that is exactly on a key gives that key as both lo and
                // hi, and its value is used as is.
                Map.Entry<Double, Float> lo = keys.floorEntry(time), hi = keys.ceilingEntry(time);
                // The time is before every key, so the first key's value holds.
                if (lo == null) v = hi.getValue();
                else if (hi == null || hi.getKey().equals(lo.getKey())) v = lo.getValue();
                else v = (float) (lo.getValue() + (hi.getValue() - lo.getValue()) * (time - lo.getKey()) / (hi.getKey() - lo.getKey()));
            }
            out[i] = v;
        }
        return out;
    }

    double lastKeyTime() {
        // Starting at 0 means a property with no keys, or only negative key times, reports 0.
        double last = 0;
        for (var keys : channels) if (!keys.isEmpty()) last = Math.max(last, keys.lastKey());
        return last;
    }

    /**
     * Each channel gets a new TreeMap, so keys put into the copy stay out of this property.
     */
    AnimatedProperty copy() {
        var copied = new ArrayList<TreeMap<Double, Float>>();
        for (var keys : channels) copied.add(new TreeMap<>(keys));
        return new AnimatedProperty(type, defaultValue, copied, min, max);
    }

    CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("type", type.key());
        var defaults = new ListTag();
        for (float v : defaultValue) defaults.add(FloatTag.valueOf(v));
        tag.put("default", defaults);
        tag.putFloat("min", min);
        tag.putFloat("max", max);
        var list = new ListTag();
        for (var keys : channels) {
            var channel = new ListTag();
            // Keys are written in ascending time order, as the TreeMap iterates them.
            keys.forEach((t, v) -> {
                var key = new CompoundTag();
                key.putDouble("t", t);
                key.putFloat("v", v);
                channel.add(key);
            });
            list.add(channel);
        }
        tag.put("channels", list);
        return tag;
    }

    @Nullable
    static AnimatedProperty read(CompoundTag tag) {
        PropertyType type = PropertyType.byKey(tag.getStringOr("type", ""));
        // A type key that matches no known type drops the whole property.
        if (type == null) return null;
        var defaults = tag.getListOrEmpty("default");
        float[] defaultValue = new float[defaults.size()];
        for (int i = 0; i < defaultValue.length; i++) defaultValue[i] = defaults.getFloatOr(i, 0);
        var channels = seedChannels(defaultValue);
        var list = tag.getListOrEmpty("channels");
        // Channel lists beyond the default's length are ignored, and missing ones leave their
        // channels empty, so they hold the default.
        for (int i = 0; i < Math.min(list.size(), channels.size()); i++) {
            for (var key : list.getListOrEmpty(i)) {
                if (key instanceof CompoundTag k) channels.get(i).put(k.getDoubleOr("t", 0), k.getFloatOr("v", 0));
            }
        }
        // Without a stored range, the range spans the whole float range.
        return new AnimatedProperty(type, defaultValue, channels, tag.getFloatOr("min", -Float.MAX_VALUE), tag.getFloatOr("max", Float.MAX_VALUE));
    }
}
