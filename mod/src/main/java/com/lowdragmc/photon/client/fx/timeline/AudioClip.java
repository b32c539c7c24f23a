/*
 * Adds a sound, a volume and a pitch to a clip. Volume and pitch default to 1. copy carries these
 * and then the base clip settings through copyInto. write adds them to the base clip tag. read is
 * called by Clip.read with the timing it has already parsed.
 */
package com.lowdragmc.photon.client.fx.timeline;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/**
 * A clip that plays a sound while the playhead is inside it.
 */
public class AudioClip extends Clip {
    @Nullable
    private Identifier sound;
    private float volume = 1;
    private float pitch = 1;

    public AudioClip(double start, double duration, float weight) {
        super(start, duration, weight);
    }

    @Nullable
    public Identifier sound() { return sound; }

    public AudioClip sound(@Nullable Identifier sound) {
        this.sound = sound;
        return this;
    }

    public float volume() { return volume; }

    public float pitch() { return pitch; }

    @Override
    public AudioClip copy() {
        // The constructor only takes timing, so volume and pitch are set on the copy's fields
        // directly.
        var copy = new AudioClip(start(), duration(), weight()).sound(sound);
        copy.volume = volume;
        copy.pitch = pitch;
        // copyInto fills in the exit mode, seam mode, seed and target and returns the same object,
        // so the cast always holds.
        return (AudioClip) copyInto(copy);
    }

    @Override
    CompoundTag write() {
        var tag = super.write();
        // A clip with no sound writes no "sound" key. Volume and pitch are always written.
        if (sound != null) tag.putString("sound", sound.toString());
        tag.putFloat("volume", volume);
        tag.putFloat("pitch", pitch);
        return tag;
    }

    static AudioClip read(CompoundTag tag, double start, double duration, float weight) {
        var clip = new AudioClip(start, duration, weight).sound(Identifier.tryParse(tag.getStringOr("sound", "")));
        // A tag missing volume or pitch reads back as 1, the same as a new clip.
        clip.volume = tag.getFloatOr("volume", 1);
        clip.pitch = tag.getFloatOr("pitch", 1);
        return clip;
    }
}
