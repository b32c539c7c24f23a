/*
 * Keeps a list of animated properties on top of the base track data, and keeps that list through
 * copy, duration and NBT. Copying gives the target its own copy of each property. end() stretches
 * the base end to the last key of any property. write and readExtra store the list under
 * "properties".
 */
package com.lowdragmc.photon.client.fx.timeline;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import java.util.ArrayList;
import java.util.List;

/**
 * A track whose properties animate its target over time.
 */
public class AnimationTrack extends Track {
    private final List<AnimatedProperty> properties = new ArrayList<>();

    public List<AnimatedProperty> properties() { return properties; }

    @Override
    protected void copyExtra(Track target) {
        super.copyExtra(target);
        if (target instanceof AnimationTrack animation) {
            // Each property is copied rather than shared, so editing keys on the copy leaves this
            // track unchanged.
            for (AnimatedProperty property : properties) animation.properties.add(property.copy());
        }
    }

    @Override
    public double end() {
        double end = super.end();
        // For example, a base end of 20 and a property whose last key is at 35 give 35.
        for (AnimatedProperty property : properties) end = Math.max(end, property.lastKeyTime());
        return end;
    }

    /**
     * A SpeedTrack is written as "speed", so it reads back as that type and not as a plain
     * animation track.
     */
    @Override
    String typeName() { return this instanceof SpeedTrack ? "speed" : "animation"; }

    @Override
    CompoundTag write() {
        var tag = super.write();
        var list = new ListTag();
        for (AnimatedProperty property : properties) list.add(property.write());
        tag.put("properties", list);
        return tag;
    }

    @Override
    void readExtra(CompoundTag tag) {
        super.readExtra(tag);
        // A tag with no "properties" key keeps the current list. A present but empty list clears
        // it.
        if (!tag.contains("properties")) return;
        properties.clear();
        for (var p : tag.getListOrEmpty("properties")) {
            if (p instanceof CompoundTag c) {
                var property = AnimatedProperty.read(c);
                // Entries that AnimatedProperty.read returns null for are dropped rather than kept
                // as null.
                if (property != null) properties.add(property);
            }
        }
    }
}
