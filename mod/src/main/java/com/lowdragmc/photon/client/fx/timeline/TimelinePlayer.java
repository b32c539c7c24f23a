package com.lowdragmc.photon.client.fx.timeline;

import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * Plays a timeline over the objects of a runtime: clips gate their targets, speed tracks set their
 * time scale, animation tracks drive their properties, signal tracks send signals and audio clips
 * play sounds. Sections, repeats and jumps are kept by the {@link SectionClock}.
 */
public class TimelinePlayer {
    protected final FXRuntime runtime;
    protected final Timeline timeline;
    @Nullable
    protected IEffectExecutor effect;
    private SectionClock clock;
    private final SectionControl sections = new SectionControl(this);
    /** Sounds started by audio clips, by clip. */
    private final Map<Clip, TimelineSoundInstance> audioInstances = new HashMap<>();
    /** The clip each gated object was inside at the last update. */
    private final Map<UUID, Clip> inside = new HashMap<>();
    /** Objects left by a draining clip: they and what is under them run on until what they spawned is done, then go off; nothing new starts under them meanwhile. */
    private final Set<UUID> draining = new HashSet<>();
    private Set<UUID> controlled = Set.of();
    @Nullable
    private String startSection;
    private boolean begun, stopped, finished;
    private boolean signalDispatch = true, audioDispatch = true;
    private boolean preview, followSections = true, honourEnds = true, inTimeOrderOnce;

    public TimelinePlayer(FXRuntime runtime, Timeline timeline) {
        this.runtime = runtime;
        this.timeline = timeline;
        this.clock = newClock();
    }

    private SectionClock newClock() {
        var sections = timeline.sections();
        boolean followSections = this.followSections;
        boolean preview = editorPreview();
        boolean once = inTimeOrderOnce;
        inTimeOrderOnce = false;
        if (preview && (!followSections || !honourEnds)) {
            // The editor's preview: not following the sections, each plays once in time order; not honouring
            // ends, an "end" section goes on to the next.
            sections = sections.stream().map(section -> !followSections
                    ? new TimelineSection(section.name(), section.start())
                    : section.then() == TimelineSection.Then.END ? new TimelineSection(section.name(), section.start()).repeat(section.repeat()) : section).toList();
        }
        var clock = new SectionClock(sections, timeline.getDuration(), timeline.releaseSection(), timeline.releaseNow());
        // the seek's replay runs linearly: each section once, in time order
        if (once) clock.follow(false);
        return clock;
    }

    /** Plays as the editor's preview, from the next start: following the sections or not, honouring "end" sections or not. */
    public void setPreview(boolean followSections, boolean honourEnds) {
        this.preview = true;
        this.followSections = followSections;
        this.honourEnds = honourEnds;
    }

    /** The editor's seek: the next start plays each section once, in time order; later starts play as before. */
    public void replayInTimeOrderOnce() { inTimeOrderOnce = true; }

    /** After the seek's replay: what plays on from there follows the sections again. */
    public void endReplay() { clock.follow(true); }

    public FXRuntime runtime() { return runtime; }

    SectionClock clock() { return clock; }

    public SectionControl sections() { return sections; }

    public boolean isEmpty() { return timeline.isEmpty(); }

    public boolean isStopped() { return stopped; }

    public boolean isFinished() { return finished; }

    public double localTime() { return clock.time(); }

    /** The section playback starts at; null starts at the beginning. */
    public void setStartSection(@Nullable String section) { this.startSection = section; }

    public void setSignalDispatch(boolean dispatch) { this.signalDispatch = dispatch; }

    /** Whether the timeline plays its sounds; turned off, what it and the instances of its effect play stops at once. */
    public void setAudioDispatch(boolean dispatch) {
        this.audioDispatch = dispatch;
        if (dispatch) return;
        stopAllAudio();
        for (IFXObject object : List.copyOf(runtime.objects.values())) {
            if (object instanceof FXInstanceObject instance) instance.stopAudio();
        }
    }

    protected boolean signalDispatch() { return signalDispatch; }

    protected boolean audioDispatch() { return audioDispatch; }

    protected boolean editorPreview() { return preview; }

    protected boolean recording() { return false; }

    public void begin(IEffectExecutor effect) {
        this.effect = effect;
        begun = true;
        stopped = finished = false;
        inside.clear();
        draining.clear();
        clock = newClock();
        clock.begin(startSection);
        controlled = controlledObjectIds(leaves());
        apply(clock.time(), false);
    }

    /** Advances the playhead by one tick scaled by {@code timeScale}. */
    public void tick(float timeScale) {
        if (!begun) return;
        settleDrains();
        if (stopped || finished) return;
        boolean jumped = clock.applyPendingJump();
        clock.step(timeScale);
        jumped |= clock.consumeJumped();
        dispatchSignals();
        if (clock.endPending()) {
            clock.markEnded();
            finish();
            return;
        }
        apply(clock.time(), jumped);
        if (clock.time() >= timeline.getDuration() && !(timeline.getDuration() == 0 && clock.hasSections())) finish();
    }

    /** Samples the animations between ticks. */
    public void frame(float deltaTicks) {
        if (!begun || stopped || finished) return;
        animate(Math.min(clock.time() + Math.max(0, deltaTicks), clock.frameCap()));
    }

    /** Starts the wind-down: the release section plays and the sequence ends once it is done. False when there is none. */
    public boolean windDown() {
        if (!begun || stopped || finished) return false;
        // a stop plays the release section at once, not at the current section's next seam
        if (timeline.releaseSection() != null && !clock.isReleased()) clock.jumpTo(timeline.releaseSection());
        return clock.beginWindDown();
    }

    /** Playing its release section after {@link #windDown()}, not ended yet. */
    public boolean isReleasing() {
        return begun && !stopped && !finished && clock.isWindingDown();
    }

    /** Stops playback, leaving the gated objects as they are: those it had cut end, the others play on. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        stopAllAudio();
        for (UUID id : controlled) {
            if (runtime.objects.get(id) instanceof FXObject object && !inside.containsKey(id) && !draining.contains(id)) object.remove(true);
        }
        inside.clear();
    }

    /** Stops playback for good: the effect it plays is gone, so the timeline counts as finished. */
    public void end() {
        stop();
        finished = true;
    }

    public void stopAllAudio() {
        var sounds = Minecraft.getInstance() == null ? null : Minecraft.getInstance().getSoundManager();
        for (TimelineSoundInstance sound : audioInstances.values()) {
            sound.stop();
            if (sounds != null) sounds.stop(sound);
        }
        audioInstances.clear();
    }

    private void finish() {
        finished = true;
        stopAllAudio();
        // the objects the timeline gates end with it: those inside a clip wind down (handed back, so that they
        // finish), those it had cut end now and stay off
        for (UUID id : controlled) {
            if (!(runtime.objects.get(id) instanceof FXObject object)) continue;
            boolean cut = !inside.containsKey(id) && !draining.contains(id);
            if (!draining.contains(id)) object.remove(cut);
            if (!cut) release(object);
        }
        inside.clear();
    }

    private void releaseAll() {
        // those it ended stay off
        for (UUID id : controlled) if (runtime.objects.get(id) instanceof FXObject object && object.isAlive()) release(object);
        inside.clear();
    }

    private List<Track> leaves() {
        var leaves = new ArrayList<Track>();
        timeline.leafTracks(false).forEach(leaves::add);
        return leaves;
    }

    /** The objects whose activity this player's clips decide. */
    protected Set<UUID> controlledObjectIds(List<Track> leaves) {
        var ids = new HashSet<UUID>();
        for (Track track : leaves) {
            if (track instanceof AnimationTrack) continue;
            for (Clip clip : track.clips()) if (clip.targetOn(track) != null) ids.add(clip.targetOn(track));
        }
        return ids;
    }

    public boolean gates(UUID id) { return controlled.contains(id); }

    public boolean speeds(UUID id) {
        for (Track track : leaves()) if (track instanceof SpeedTrack && id.equals(track.targetId())) return true;
        return false;
    }

    public boolean animates(UUID id, String key) {
        for (Track track : leaves()) {
            if (track instanceof AnimationTrack animation && !(track instanceof SpeedTrack) && id.equals(track.targetId())) {
                for (AnimatedProperty property : animation.properties()) if (property.type().key().equals(key)) return true;
            }
        }
        return false;
    }

    protected void gate(FXObject object, boolean tick, boolean render) {
        object.setTimelineGate(tick, render);
    }

    /** Hands an object back when the player no longer drives it. */
    protected void release(FXObject object) {
        gate(object, true, true);
    }

    protected void speed(FXObject object, float speed) {
        object.setTimelineTimeScale(speed);
    }

    protected boolean drivesSpeedOf(UUID id) { return true; }

    protected boolean drivesProperty(UUID id, String key) { return true; }

    /** Restarts an object when its clip begins. */
    protected void restart(FXObject object, Clip clip) {
        long seed = effect != null && clip.randomSeed() ? effect.getRandomSource().nextLong() : clip.seed();
        resetSubtree(object, seed);
    }

    /** Resets an object and everything under it. */
    public void resetSubtree(FXObject root, long seed) {
        root.executeAll(object -> {
            if (object instanceof FXObject fx) {
                fx.reset();
                fx.setRandomSeed(seed);
            }
        });
    }

    private void apply(double time, boolean jumped) {
        for (Track track : leaves()) {
            if (track instanceof AnimationTrack) continue;
            for (Clip clip : track.clips()) {
                UUID id = clip.targetOn(track);
                if (clip instanceof AudioClip audio) playAudio(audio, id == null ? null : runtime.objects.get(id), time);
            }
        }
        for (UUID id : controlled) {
            if (!(runtime.objects.get(id) instanceof FXObject object)) continue;
            Clip now = null;
            for (Track track : leaves()) {
                if (track instanceof AnimationTrack) continue;
                for (Clip clip : track.clips()) {
                    if (id.equals(clip.targetOn(track)) && clip.contains(time)) {
                        now = clip;
                        break;
                    }
                }
            }
            Clip before = inside.get(id);
            if (now != null && underDrain(object)) continue;
            if (now != null) {
                draining.remove(id);
                gate(object, true, true);
                // across a seam the clip starts its target over when set to, or when the target has finished;
                // a paused instance resumes its timeline rather than starting over
                boolean resumes = before == null && object instanceof FXInstanceObject instance && instance.isTimelineRunning();
                if (before != now && !resumes || jumped && (now.seamMode() == Clip.SeamMode.RESTART || !object.isPlaying())) restart(object, now);
                inside.put(id, now);
            } else {
                if (before != null && before.exitMode() == Clip.ExitMode.DRAIN) {
                    windDownSubtree(object);
                    draining.add(id);
                } else if (!draining.contains(id)) gate(object, false, false);
                inside.remove(id);
            }
        }
        animate(time);
    }

    /** A drain winds down the object and everything under it (an instance that plays this timeline keeps it playing). */
    private void windDownSubtree(FXObject drained) {
        drained.executeAll(o -> {
            if (o instanceof FXObject object && !playsThis(object)) object.remove(false);
        });
    }

    private boolean playsThis(FXObject object) {
        return object instanceof FXInstanceObject instance && instance.nestedPlayer() == this;
    }

    /** Whether an object above this one is draining. */
    private boolean underDrain(FXObject object) {
        for (var parent = object.transform().parent(); parent != null; parent = parent.parent()) {
            if (draining.contains(parent.sceneObject().id())) return true;
        }
        return false;
    }

    /** A drain is over once nothing active under the drained object still plays: it goes off. */
    private void settleDrains() {
        for (UUID id : List.copyOf(draining)) {
            if (!(runtime.objects.get(id) instanceof FXObject object)) {
                draining.remove(id);
                continue;
            }
            boolean[] playing = {false};
            object.executeAll(o -> playing[0] |= o instanceof FXObject fx && !playsThis(fx) && fx.isActive() && fx.isPlaying());
            if (playing[0]) continue;
            draining.remove(id);
            gate(object, false, false);
        }
    }

    private void animate(double time) {
        for (Track track : leaves()) {
            UUID id = track.targetId();
            if (id == null || !(track instanceof AnimationTrack animation)) continue;
            if (!(runtime.objects.get(id) instanceof FXObject object)) continue;
            if (track instanceof SpeedTrack speedTrack) {
                if (drivesSpeedOf(id)) speed(object, speedTrack.sampleSpeed(time));
                continue;
            }
            for (AnimatedProperty property : animation.properties()) {
                if (drivesProperty(id, property.type().key())) property.type().apply(object, property.sample(time));
            }
        }
    }

    private void playAudio(AudioClip clip, @Nullable IFXObject target, double time) {
        boolean in = clip.contains(time) && audioDispatch() && clip.sound() != null;
        var playing = audioInstances.get(clip);
        var sounds = Minecraft.getInstance().getSoundManager();
        if (in && playing == null) {
            var at = target == null ? runtime.root.transform().position() : target.transform().position();
            var sound = new TimelineSoundInstance(clip.sound(), clip.volume(), clip.pitch(), at.x, at.y, at.z);
            audioInstances.put(clip, sound);
            sounds.play(sound);
        } else if (!in && playing != null) {
            playing.stop();
            sounds.stop(playing);
            audioInstances.remove(clip);
        }
    }

    private void dispatchSignals() {
        var windows = new ArrayList<>(clock.takeWindows());
        double from = clock.signalFrom(), to = clock.time();
        if (to > from) windows.add(new SectionClock.Window(from, to, true));
        clock.signalFrom(Math.max(from, to));
        if (!signalDispatch() || effect == null) return;
        for (SectionClock.Window window : windows) {
            for (Track track : leaves()) {
                if (!(track instanceof SignalTrack signals)) continue;
                for (Signal signal : signals.signals()) {
                    double t = signal.time();
                    if (t > window.from() && (t < window.to() || window.inclusive() && t == window.to())) {
                        PhotonSignals.dispatch(effect, track.displayName(), signal.name(), signal, t);
                    }
                }
            }
        }
    }
}
