/*
 * A timeline row that binds a list of clips to one target object, found by id, with a mute flag
 * and a display name. Track.read calls create to pick the subclass named by the "type" string,
 * then calls readExtra to fill it in. write saves the same fields under the same keys, leaving out
 * the defaults. copy builds a new instance of the same kind through create, then lets copyExtra
 * fill it, and subclasses can override copyExtra to add their own state. clipAt and end only scan
 * the clips and change nothing.
 */
package com.lowdragmc.photon.client.fx.timeline;

import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A timeline row bound to one object: its clips gate the target object.
 */
public class Track {
    @Nullable
    private UUID targetId;
    private boolean mute;
    private String displayName = "";
    /**
     * The list is handed out as is by clips(), so callers edit the track's own list in place.
     */
    private final List<Clip> clips = new ArrayList<>();

    public List<Clip> clips() { return clips; }

    @Nullable
    public UUID targetId() { return targetId; }

    public Track targetId(@Nullable UUID targetId) {
        this.targetId = targetId;
        return this;
    }

    public boolean mute() { return mute; }

    public Track mute(boolean mute) {
        this.mute = mute;
        return this;
    }

    public String displayName() { return displayName; }

    public Track displayName(String displayName) {
        this.displayName = displayName == null ? "" : displayName;
        return this;
    }

    /** The clip under the playhead, or null. */
    @Nullable
    public Clip clipAt(double time) {
        // When clips overlap, the first one in list order wins.
        for (Clip clip : clips) if (clip.contains(time)) return clip;
        return null;
    }

    /** The time at which the last element of this track ends. */
    public double end() {
        // An empty track ends at 0. Clips never pull the end below 0.
        double end = 0;
        for (Clip clip : clips) end = Math.max(end, clip.end());
        return end;
    }

    public Track copy() {
        Track copy = create(typeName());
        copyExtra(copy);
        return copy;
    }

    /** Copies this track's state into a fresh track of the same type. */
    protected void copyExtra(Track target) {
        target.targetId = targetId;
        target.mute = mute;
        target.displayName = displayName;
        // Each clip is copied, so editing the copy leaves this track's clips unchanged.
        for (Clip clip : clips) target.clips.add(clip.copy());
    }

    String typeName() { return "clip"; }

    CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("type", typeName());
        if (targetId != null) tag.put("target", new IntArrayTag(InstanceIds.toInts(targetId)));
        if (mute) tag.putBoolean("mute", true);
        if (!displayName.isEmpty()) tag.putString("name", displayName);
        var list = new ListTag();
        for (Clip clip : clips) list.add(clip.write());
        tag.put("clips", list);
        return tag;
    }

    void readExtra(CompoundTag tag) {
        var target = tag.getIntArray("target").orElse(null);
        // Only a four-int array is read back as an id. A missing array, or one of any other
        // length, leaves the track with no target.
        targetId = target != null && target.length == 4 ? InstanceIds.fromInts(target) : null;
        mute = tag.getBooleanOr("mute", false);
        displayName = tag.getStringOr("name", "");
        // The clips are cleared first, so reading into a track replaces its clips instead of
        // adding to them. Entries that are not compounds are skipped.
        clips.clear();
        for (var clip : tag.getListOrEmpty("clips")) if (clip instanceof CompoundTag c) clips.add(Clip.read(c));
    }


    static Track create(String type) {
        return switch (type) {
            case "animation" -> new AnimationTrack();
            case "speed" -> new SpeedTrack();
            case "signal" -> new SignalTrack();
            // Any unknown type string, "clip" included, falls back to a plain Track, so the data
            // still loads.
            default -> new Track();
        };
    }

    static Track read(CompoundTag tag) {
        Track track = create(tag.getStringOr("type", "clip"));
        track.readExtra(tag);
        return track;
    }
}
