/*
 * Holds an effect's tracks, its sections, and the release settings a wind-down jumps by. The
 * player reads tracks through leafTracks and takes the playback length from getDuration. copy
 * gives a deep copy for separate editing or playback. serializeNBT and deserializeNBT round-trip
 * all of this.
 */
package com.lowdragmc.photon.client.fx.timeline;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.neoforged.neoforge.common.util.INBTSerializable;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * An effect's timeline: tracks bound to objects, named sections, and the section a gentle destroy
 * releases into. Times are in ticks.
 */
public class Timeline implements INBTSerializable<CompoundTag> {
    private final List<Track> tracks = new ArrayList<>();
    private final List<TimelineSection> sections = new ArrayList<>();
    @Nullable
    private String releaseSection;
    private boolean releaseNow;

    public List<Track> tracks() { return tracks; }

    public List<TimelineSection> sections() { return sections; }

    /** The tracks that carry clips or keys; there are no group tracks, so every track is a leaf. */
    public Iterable<Track> leafTracks(boolean includeMuted) {
        // With muted tracks included this is the live list itself. Otherwise it is a new,
        // unmodifiable list without them.
        return includeMuted ? tracks : tracks.stream().filter(t -> !t.mute()).toList();
    }

    /**
     * Sections alone keep a timeline from being empty, even with no tracks.
     */
    public boolean isEmpty() { return tracks.isEmpty() && sections.isEmpty(); }

    /** The end of the last clip, key or signal. */
    public double getDuration() {
        // Starting at 0 means a timeline with no tracks has duration 0. For example, tracks ending
        // at 20 and 45 give 45.
        double duration = 0;
        for (Track track : tracks) duration = Math.max(duration, track.end());
        return duration;
    }

    @Nullable
    public String releaseSection() { return releaseSection; }

    public Timeline releaseSection(@Nullable String name) {
        // An empty name is stored as null, so "no release section" has one form. This is also what
        // makes a missing "release" key read back as null.
        this.releaseSection = name == null || name.isEmpty() ? null : name;
        return this;
    }

    /** Whether a release jumps at once rather than after the current section. */
    public boolean releaseNow() { return releaseNow; }

    public Timeline releaseNow(boolean releaseNow) {
        this.releaseNow = releaseNow;
        return this;
    }

    public Timeline copy() {
        // Each track and section is copied in turn, so changes to the copy do not reach this
        // timeline.
        var copy = new Timeline().releaseSection(releaseSection).releaseNow(releaseNow);
        for (Track track : tracks) copy.tracks.add(track.copy());
        for (TimelineSection section : sections) copy.sections.add(section.copy());
        return copy;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        var trackList = new ListTag();
        for (Track track : tracks) trackList.add(track.write());
        tag.put("tracks", trackList);
        // Sections, release and releaseNow are written only when set. deserializeNBT reads their
        // absence back as the same defaults.
        if (!sections.isEmpty()) {
            var sectionList = new ListTag();
            for (TimelineSection section : sections) sectionList.add(section.write());
            tag.put("sections", sectionList);
        }
        if (releaseSection != null) tag.putString("release", releaseSection);
        if (releaseNow) tag.putBoolean("releaseNow", true);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // Both lists are cleared first, so reading replaces the timeline's contents rather than
        // adding to them.
        tracks.clear();
        sections.clear();
        // Entries that are not compound tags are skipped.
        for (var t : tag.getListOrEmpty("tracks")) if (t instanceof CompoundTag c) tracks.add(Track.read(c));
        for (var s : tag.getListOrEmpty("sections")) if (s instanceof CompoundTag c) sections.add(TimelineSection.read(c));
        // This goes through the setter, so a missing key reads as "" and becomes null.
        releaseSection(tag.getStringOr("release", ""));
        releaseNow = tag.getBooleanOr("releaseNow", false);
    }
}
