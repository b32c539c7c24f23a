package com.lowdragmc.photon.client.fx.timeline;

import com.lowdragmc.photon.client.fx.instance.InstanceIds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

/**
 * A span on a track: its target object runs while the playhead is inside it. The target is the track's, unless the
 * clip names its own (one control track switching between objects).
 */
public class Clip implements SubClip {
    /** How the target leaves when the playhead leaves the clip: cut at once, or let it drain. */
    public enum ExitMode { CUT, DRAIN }

    /** Whether re-entering the clip across a section seam restarts the target. */
    public enum SeamMode { AUTO, RESTART }

    private double start;
    private double duration;
    private float weight;
    private ExitMode exitMode = ExitMode.CUT;
    private SeamMode seamMode = SeamMode.AUTO;
    private boolean randomSeed = true;
    private long seed;
    @Nullable
    private UUID targetId;

    public Clip(double start, double duration, float weight) {
        this.start = start;
        this.duration = Math.max(0, duration);
        this.weight = weight;
    }

    @Override
    public double start() { return start; }

    @Override
    public Clip start(double start) {
        this.start = start;
        return this;
    }

    @Override
    public double duration() { return duration; }

    @Override
    public double end() { return start + duration; }

    public float weight() { return weight; }

    /** Whether the time lies inside the clip (start inclusive, end exclusive). */
    public boolean contains(double time) { return time >= start && time < end(); }

    public ExitMode exitMode() { return exitMode; }

    public Clip exitMode(ExitMode mode) {
        this.exitMode = mode;
        return this;
    }

    public SeamMode seamMode() { return seamMode; }

    public Clip seamMode(SeamMode mode) {
        this.seamMode = mode;
        return this;
    }

    /** The clip's own target, or null for the track's. */
    @Nullable
    public UUID targetId() { return targetId; }

    public Clip targetId(@Nullable UUID targetId) {
        this.targetId = targetId;
        return this;
    }

    /** The object this clip runs: its own target, else the track's. */
    @Nullable
    public UUID targetOn(Track track) { return targetId != null ? targetId : track.targetId(); }

    public boolean randomSeed() { return randomSeed; }

    public long seed() { return seed; }

    public Clip seed(boolean random, long seed) {
        this.randomSeed = random;
        this.seed = seed;
        return this;
    }

    @Override
    public Clip copy() {
        return copyInto(new Clip(start, duration, weight));
    }

    protected Clip copyInto(Clip clip) {
        clip.exitMode = exitMode;
        clip.seamMode = seamMode;
        clip.randomSeed = randomSeed;
        clip.seed = seed;
        clip.targetId = targetId;
        return clip;
    }

    CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("type", this instanceof AudioClip ? "audio" : "clip");
        tag.putDouble("start", start);
        tag.putDouble("duration", duration);
        tag.putFloat("weight", weight);
        tag.putString("exit", exitMode.name());
        tag.putString("seam", seamMode.name());
        tag.putBoolean("randomSeed", randomSeed);
        tag.putLong("seed", seed);
        if (targetId != null) tag.put("target", new IntArrayTag(InstanceIds.toInts(targetId)));
        return tag;
    }

    static Clip read(CompoundTag tag) {
        double start = tag.getDoubleOr("start", 0), duration = tag.getDoubleOr("duration", 0);
        float weight = tag.getFloatOr("weight", 1);
        Clip clip = "audio".equals(tag.getStringOr("type", "")) ? AudioClip.read(tag, start, duration, weight)
                : new Clip(start, duration, weight);
        clip.exitMode = tag.getStringOr("exit", "CUT").equals("DRAIN") ? ExitMode.DRAIN : ExitMode.CUT;
        clip.seamMode = tag.getStringOr("seam", "AUTO").equals("RESTART") ? SeamMode.RESTART : SeamMode.AUTO;
        clip.randomSeed = tag.getBooleanOr("randomSeed", true);
        clip.seed = tag.getLongOr("seed", 0);
        int[] target = tag.getIntArray("target").orElse(null);
        clip.targetId = target != null && target.length == 4 ? InstanceIds.fromInts(target) : null;
        return clip;
    }
}
