/*
 * Holds a list of timed, named signals. It counts them in the track's end time and round-trips
 * them as compound tags under "signals".
 */
package com.lowdragmc.photon.client.fx.timeline;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import java.util.ArrayList;
import java.util.List;

/**
 * A track of named signals; its display name is the signal channel.
 */
public class SignalTrack extends Track {
    private final List<Signal> signals = new ArrayList<>();

    public List<Signal> signals() { return signals; }

    @Override
    protected void copyExtra(Track target) {
        super.copyExtra(target);
        // Signal is a record, so the copy can share the same instances; only the list itself is
        // new.
        if (target instanceof SignalTrack signal) signal.signals.addAll(signals);
    }

    @Override
    public double end() {
        double end = super.end();
        // For example, a base end of 10 and a signal at 18 give 18, so a signal after the last
        // clip still falls within the timeline's duration.
        for (Signal signal : signals) end = Math.max(end, signal.time());
        return end;
    }

    @Override
    String typeName() { return "signal"; }

    @Override
    CompoundTag write() {
        var tag = super.write();
        var list = new ListTag();
        for (Signal signal : signals) {
            var s = new CompoundTag();
            s.putDouble("time", signal.time());
            s.putString("name", signal.name());
            list.add(s);
        }
        tag.put("signals", list);
        return tag;
    }

    @Override
    void readExtra(CompoundTag tag) {
        super.readExtra(tag);
        // Unlike the properties of an animation track, the list is cleared even when the tag has
        // no "signals" key.
        signals.clear();
        for (var s : tag.getListOrEmpty("signals")) {
            // A signal missing its time sits at 0, and one missing its name gets an empty name.
            if (s instanceof CompoundTag c) signals.add(new Signal(c.getDoubleOr("time", 0), c.getStringOr("name", "")));
        }
    }
}
