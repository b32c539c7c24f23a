/*
 * Runs the editor's timeline panel, which works out ticks from window x through a zoomable
 * pixels-per-tick scale and draws one row per track of the edited runtime. Edits go through push,
 * or through pushApplied when the change is already made, and each redo or undo ends in changed().
 * changed() rebuilds the rows and the section strip and restarts the preview with the view's
 * follow and end settings. Every UI tick, tickView checks whether the runtime object or its track
 * count has changed and rebuilds when either has. A clip drag swaps a resized copy into the track
 * on every mouse move, then records the whole drag as one applied history entry when it ends.
 */
package com.lowdragmc.photon.gui.editor.view;

import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.SelectorConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.StringConfigurator;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.AudioClip;
import com.lowdragmc.photon.client.fx.timeline.Clip;
import com.lowdragmc.photon.client.fx.timeline.Signal;
import com.lowdragmc.photon.client.fx.timeline.SignalTrack;
import com.lowdragmc.photon.client.fx.timeline.SpeedTrack;
import com.lowdragmc.photon.client.fx.timeline.TimelineSection;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.fx.timeline.property.ConfigPropertyType;
import com.lowdragmc.photon.client.fx.timeline.property.PositionPropertyType;
import com.lowdragmc.photon.client.fx.timeline.property.RotationPropertyType;
import com.lowdragmc.photon.client.fx.timeline.property.ScalePropertyType;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;
import com.lowdragmc.photon.gui.editor.view.timeline.SectionStrip;
import com.lowdragmc.photon.gui.editor.view.timeline.TimelineContext;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The editor's timeline: the transport (play, stop, whether the preview follows the sections, honours "end"
 * sections and starts over at the end, and the section controls), the sections strip, a ruler that zooms, and a
 * row per track with its clips, signals or keys. Tracks are added for the selected object; clips are added with a
 * double click, moved and resized by dragging, removed with Delete or their menu. Every edit is a history entry.
 */
public class FXTimelineView extends UIElement {
    /**
     * LABEL_WIDTH is the width of each row's name column, which shifts tick 0 to the right;
     * SNAP_PIXELS and RESIZE_PIXELS are screen distances, so the tick range they cover shrinks as
     * the ruler zooms in.
     */
    public static final float LABEL_WIDTH = 90, ROW_HEIGHT = 12, SNAP_PIXELS = 4, RESIZE_PIXELS = 3;
    /**
     * These are the GLFW key codes for Delete and Escape, which the keyDown listener compares
     * against.
     */
    public static final int KEY_DELETE = 261, KEY_ESCAPE = 256;
    private static final double DEFAULT_CLIP_DURATION = 20;

    private final FXEditor editor;
    private final SectionStrip sectionStrip;
    private final Label playButton = new Label(), followButton = new Label(), endButton = new Label(), wrapButton = new Label(), timeLabel = new Label();
    private final UIElement sectionControls = new UIElement();
    private final UIElement ruler = new UIElement();
    private final ScrollerView rows = new ScrollerView();
    /**
     * Pixels per tick, kept between 0.25 and 16 by zoom; at the start value of 2, a 20-tick clip
     * is 40 pixels wide.
     */
    private float scale = 2;
    private boolean followSections = true, honourEnds, wrap = true;
    @Nullable
    private TimelineSection snapExcluded;
    @Nullable
    private Track selectedTrack;
    @Nullable
    private Clip selectedClip;
    @Nullable
    private FXRuntime shownRuntime;
    /**
     * The runtime and track count the rows were last built for; -1 stands for no runtime, which
     * lets tickView tell when a rebuild is due.
     */
    private int shownTracks = -1;
    // a clip being dragged: its track, whether the drag resizes it, where it was grabbed and its span before
    @Nullable
    private Clip dragging;
    private boolean resizing;
    private double grab, beforeStart, beforeDuration;

    public FXTimelineView(FXEditor editor) {
        this.editor = editor;
        setId("editor.timeline");
        addClass("__timeline__");
        layout(layout -> layout.heightPercent(45).gapAll(1));
        sectionStrip = new SectionStrip(this);

        var transport = new UIElement().setId("timeline.transport").layout(layout -> layout.flexDirection(FlexDirection.ROW).gapAll(6).height(ROW_HEIGHT));
        // Each transport button stops propagation so that clicks do not reach the listeners of the
        // panel behind it.
        playButton.setId("timeline.play").addEventListener("click", e -> { e.stopPropagation(); togglePlay(); });
        var stopButton = new Label().setText("photon.gui.editor.timeline.stop");
        stopButton.setId("timeline.stop").addEventListener("click", e -> { e.stopPropagation(); stop(); });
        followButton.setId("timeline.followSections").addEventListener("click", e -> {
            e.stopPropagation();
            // Changing follow or end mode restarts the preview, because the timeline player only
            // takes these settings through setPreview.
            followSections = !followSections;
            refreshPreview();
        });
        endButton.setId("timeline.endMode").addEventListener("click", e -> {
            e.stopPropagation();
            honourEnds = !honourEnds;
            refreshPreview();
        });
        wrapButton.setId("timeline.wrapMode").addEventListener("click", e -> {
            e.stopPropagation();
            // The wrap setting is only read in tickView, so changing it needs nothing more than a
            // label refresh.
            wrap = !wrap;
            refreshLabels();
        });
        sectionControls.setId("timeline.sectionControls").layout(layout -> layout.flexDirection(FlexDirection.ROW).gapAll(6));
        sectionControls.addChildren(
                new Label().setText("photon.gui.editor.timeline.advance").setId("timeline.advance").addEventListener("click", e -> {
                    e.stopPropagation();
                    if (runtime() != null) runtime().sections().advance();
                }),
                new Label().setText("photon.gui.editor.timeline.release").setId("timeline.release").addEventListener("click", e -> {
                    e.stopPropagation();
                    // the effect's release: its release section plays, then it ends
                    if (runtime() != null) runtime().destroy(false);
                }));
        var addTrack = new Label().setText("photon.gui.editor.timeline.add_track");
        addTrack.setId("timeline.addTrack").addEventListener("click", e -> {
            e.stopPropagation();
            var menu = TreeBuilder.Menu.start();
            trackTypes(menu);
            openMenu(e.x, e.y, menu);
        });
        for (var label : List.of(playButton, stopButton, followButton, endButton, wrapButton, addTrack, timeLabel)) TimelineContext.styleLabel(label);
        transport.addChildren(playButton, stopButton, followButton, endButton, wrapButton, sectionControls, addTrack, timeLabel);

        ruler.setId("timeline.ruler").addClass("__timeline_ruler__").layout(layout -> layout.height(10));
        ruler.addEventListener("mouseDown", e -> {
            // The clicked x becomes a tick clamped to 0 or more; a click left of the origin gives
            // a negative tick, which becomes 0.
            long tick = Math.max(0, Math.round(xToTick(e.x)));
            e.stopPropagation();
            // Button 1 opens the context menu, as it does on rows, clips and markers. Any other
            // button seeks the preview to that tick.
            if (e.button == 1) {
                var menu = TreeBuilder.Menu.start();
                sectionStrip.addMenuItems(menu, tick);
                menu.branch("photon.gui.editor.timeline.add_track", this::trackTypes);
                openMenu(e.x, e.y, menu);
            } else {
                editor.sceneView.simulateTo(tick);
            }
        });
        ruler.addEventListener("mouseWheel", this::zoom);
        rows.layout(layout -> layout.flex(1));
        rows.addEventListener("mouseWheel", this::zoom);
        addChildren(transport, sectionStrip.header, sectionStrip.strip, ruler, rows);

        addEventListener("tick", e -> tickView());
        addEventListener("keyDown", e -> {
            // Delete removes the selected clip when there is one, and otherwise lets the section
            // strip delete its own selection. When neither removes anything, the event is left
            // unconsumed.
            if (e.keyCode == KEY_DELETE) {
                if (selectedClip != null && selectedTrack != null) removeClip(selectedTrack, selectedClip);
                else if (!sectionStrip.deleteSelected()) return;
            } else if (e.keyCode == KEY_ESCAPE && (selectedClip != null || sectionStrip.selected() != null)) {
                // Escape clears both the clip selection and the section selection, but only when
                // one of them is set.
                clearSelectionForSection();
                sectionStrip.deselect();
            } else {
                return;
            }
            e.stopPropagation();
        });
        // The button texts are set once here; after that they change only through refreshLabels.
        refreshLabels();
    }

    public SectionStrip sectionStrip() { return sectionStrip; }

    @Nullable
    public FXRuntime runtime() { return editor.runtime; }

    public FXEditor editor() { return editor; }

    // ---- the ruler's geometry ----

    /** Window x of tick 0. */
    public float originX() { return getContentX() + LABEL_WIDTH; }

    /** Pixels per tick. */
    public float scale() { return scale; }

    /** The x of a tick, from tick 0. */
    public float tickToLocalX(double tick) { return (float) (tick * scale); }

    /** The tick at a window x. */
    public double xToTick(float x) { return (x - originX()) / scale; }

    /** Zooms the ruler with the mouse wheel. */
    public void zoom(UIEvent event) {
        event.stopPropagation();
        // Each wheel notch multiplies or divides the scale by 1.25 according to the sign of
        // deltaY. At scale 2, an up notch gives 2.5 and a down notch gives 1.6; the result is
        // clamped to 0.25..16.
        scale = (float) Math.max(0.25, Math.min(16, scale * Math.pow(1.25, Math.signum(event.deltaY))));
        // Clip and marker positions are worked out in pixels when they are built, so a zoom has to
        // rebuild the rows and move the section strip.
        rebuildRows();
        sectionStrip.reposition();
    }

    /**
     * A tick snapped to the nearest key tick (0, the timeline's end, clip edges, section starts but the excluded
     * one) within a few pixels, else to a whole tick; with Ctrl held, only to a whole tick.
     */
    public double snapKeyTick(double tick, boolean ctrl) {
        var runtime = runtime();
        // With Ctrl held, or with no runtime, the tick is simply rounded, so 10.6 becomes 11.
        if (ctrl || runtime == null) return Math.round(tick);
        var timeline = runtime.fxData.timeline();
        // The TreeSet removes duplicate keys and visits them in ascending order.
        var keys = new TreeSet<Double>(List.of(0d, timeline.getDuration()));
        for (var track : timeline.tracks()) {
            for (var clip : track.clips()) {
                // The clip being dragged is left out, so its own old edges cannot pull it back.
                if (clip == dragging) continue;
                keys.add(clip.start());
                keys.add(clip.end());
            }
        }
        for (var section : timeline.sections()) if (section != snapExcluded) keys.add(section.start());
        double best = Math.round(tick);
        // The snap window converts SNAP_PIXELS into ticks: at scale 2 it is 2 ticks, and at scale
        // 0.25 it is 16.
        double within = SNAP_PIXELS / scale;
        // Each hit narrows the window to its own distance, so the nearest key wins. At tick 10.7
        // with keys 9 and 12, 12 wins at 1.3, ahead of 9 at 1.7. On equal distances the later,
        // larger key wins because the test uses <=. With no key in range, the rounded tick stands.
        for (double key : keys) {
            if (Math.abs(key - tick) <= within) {
                best = key;
                within = Math.abs(key - tick);
            }
        }
        return best;
    }

    public void setSnapExcludedSection(@Nullable TimelineSection section) { this.snapExcluded = section; }

    // ---- edits ----

    /** Records an edit that is already applied: redo and undo restore the states after and before it. */
    public void pushApplied(String nameKey, Runnable redo, Runnable undo) {
        // the change has run already: pushing records it without running it again
        boolean[] pushed = {false};
        // The one-element array lets both lambdas share a mutable flag. The first call of the redo
        // action only sets the flag and refreshes, and only later redos, after an undo, call redo.
        editor.historyView.pushHistory(Component.translatable(nameKey), EditAction.of(
                () -> { if (pushed[0]) redo.run(); pushed[0] = true; changed(); },
                () -> { undo.run(); changed(); }));
    }

    /**
     * Unlike pushApplied, this does not make the change itself; the redo action does, each time
     * the history runs it.
     */
    private void push(String nameKey, Runnable redo, Runnable undo) {
        editor.historyView.pushHistory(Component.translatable(nameKey), EditAction.of(
                () -> { redo.run(); changed(); },
                () -> { undo.run(); changed(); }));
    }

    private void changed() {
        // The order matters: the rows and strip are rebuilt first, then the strip is repositioned
        // for the current scale, and then the preview restarts with the edited timeline.
        rebuildRows();
        sectionStrip.rebuild();
        sectionStrip.reposition();
        refreshPreview();
    }

    /** Plays the edited effect again from its start with the view's preview settings. */
    public void refreshPreview() {
        var runtime = runtime();
        // The preview settings are handed to the player before the effect is reloaded, so the
        // reload uses them.
        if (runtime != null) runtime.timelinePlayer.setPreview(followSections, honourEnds);
        editor.reloadEffect();
        refreshLabels();
    }

    public void openMenu(float x, float y, TreeBuilder.Menu menu) { editor.openMenu(x, y, menu); }

    /** Drops the clip selection (a section is being selected). */
    public void clearSelectionForSection() {
        selectedTrack = null;
        selectedClip = null;
        // Rebuilding the rows removes the selected style from the clip that was selected.
        rebuildRows();
    }

    // ---- playback ----

    public boolean isPlaying() { return runtime() != null && !editor.sceneView.particleManager.isPaused(); }

    public boolean isFollowingSections() { return followSections; }

    /** Whether the preview starts over when the effect ends. */
    public boolean isWrapping() { return wrap; }

    public void togglePlay() {
        var clock = editor.sceneView.particleManager;
        // Pause and resume act on the scene view's particle manager, which serves as the preview
        // clock; the runtime is not touched here.
        if (clock.isPaused()) clock.resume(); else clock.pause();
        refreshLabels();
    }

    /** Stops the preview at its start. */
    public void stop() {
        // Pausing before the reload leaves the restarted effect waiting at its start instead of
        // running.
        editor.sceneView.particleManager.pause();
        refreshPreview();
    }

    // ---- tracks and clips ----

    private void trackTypes(TreeBuilder.Menu menu) {
        for (var type : PhotonTrackTypes.ALL) {
            menu.leaf("photon.gui.editor.timeline.track." + type.name(), () -> addTrack(type));
        }
    }

    /** Adds a track of a kind for the selected object (or for no object). */
    public Track addTrack(PhotonTrackTypes.TrackType type) {
        var runtime = runtime();
        var track = type.create();
        // Without a runtime, the new track is returned but never added to any timeline.
        if (runtime == null) return track;
        var target = editor.selected();
        // With nothing selected, the track keeps no target and its row shows only its kind.
        if (target != null) track.targetId(target.id());
        // Animation tracks other than speed tracks begin with a position property for their
        // target, so they can be keyed at once with a double click.
        if (track instanceof AnimationTrack animation && !(track instanceof SpeedTrack) && target != null) {
            animation.properties().add(PositionPropertyType.INSTANCE.create(target));
        }
        var tracks = runtime.fxData.timeline().tracks();
        // Undo removes the track by identity, so it takes out this exact track object.
        push("photon.gui.editor.timeline.track.add", () -> tracks.add(track), () -> tracks.remove(track));
        return track;
    }

    /** The length of a new clip for a target: an emitter's duration, else 20 ticks. */
    public double defaultClipDuration(@Nullable UUID target) {
        var runtime = runtime();
        // The target is looked up among the runtime's objects by its id; an id with no object
        // there falls through to the 20-tick default.
        var object = runtime == null || target == null ? null : runtime.objects.get(target);
        // an instance is held for its source's own timeline
        if (object instanceof FXInstanceObject instance && !instance.getTimeline().isEmpty()) return Math.max(1, instance.getTimeline().getDuration());
        return object instanceof ParticleEmitter emitter ? Math.max(1, emitter.config.getDuration()) : DEFAULT_CLIP_DURATION;
    }

    /** Adds a clip (an audio clip on an audio track) at a tick. */
    public Clip addClip(Track track, double tick) {
        double duration = defaultClipDuration(track.targetId());
        // The new clip starts with weight 1 and takes the target's default length.
        var clip = isAudio(track) ? new AudioClip(tick, duration, 1) : new Clip(tick, duration, 1);
        push("photon.gui.editor.timeline.clip.add", () -> track.clips().add(clip), () -> track.clips().remove(clip));
        // The new clip is selected right away, which moves the inspector to its settings.
        selectClip(track, clip);
        return clip;
    }

    private void removeClip(Track track, Clip clip) {
        // The index is stored before removal so that undo puts the clip back at its old place,
        // clamped to the list size in case the track has since become shorter.
        int index = track.clips().indexOf(clip);
        if (index < 0) return;
        // If the removed clip is the one in the inspector, the inspector is cleared so it no
        // longer edits a clip outside the track.
        if (clip == selectedClip) {
            selectedClip = null;
            editor.inspectorView.clear();
        }
        push("photon.gui.editor.timeline.clip.remove", () -> track.clips().remove(clip), () -> track.clips().add(Math.min(index, track.clips().size()), clip));
    }

    private void removeTrack(Track track) {
        var runtime = runtime();
        if (runtime == null) return;
        var tracks = runtime.fxData.timeline().tracks();
        int index = tracks.indexOf(track);
        if (index < 0) return;
        // Removing the selected track also drops the clip selection and rebuilds the rows.
        if (track == selectedTrack) clearSelectionForSection();
        push("photon.gui.editor.timeline.track.remove", () -> tracks.remove(track), () -> tracks.add(Math.min(index, tracks.size()), track));
    }

    /** Selects a clip and shows its settings in the inspector. */
    public void selectClip(Track track, Clip clip) {
        // Selecting a clip drops any section selection, so Delete and Escape act on only one of
        // them.
        sectionStrip.deselect();
        selectedTrack = track;
        selectedClip = clip;
        editor.inspectorView.inspect(IConfigurable.create(group -> {
            // Start is edited on the clip itself and clamped to 0 or more, while duration goes
            // through resize, because a clip's length cannot be changed in place.
            group.addConfigurator(new NumberConfigurator("photon.gui.editor.timeline.clip.start", clip::start,
                    v -> clip.start(Math.max(0, v.doubleValue())), clip.start(), true).setRange(0, 1_000_000));
            group.addConfigurator(new NumberConfigurator("photon.gui.editor.timeline.clip.duration", clip::duration,
                    v -> resize(clip, Math.max(1, v.doubleValue())), clip.duration(), true).setRange(1, 1_000_000));
            group.addConfigurator(new SelectorConfigurator<>("photon.gui.editor.timeline.clip.exit_mode", clip::exitMode,
                    clip::exitMode, clip.exitMode(), true, List.of(Clip.ExitMode.values()),
                    mode -> "photon.gui.editor.timeline.clip.exit_mode." + mode.name().toLowerCase(Locale.ROOT)));
            if (clip instanceof AudioClip audio) {
                // An empty or unparsable sound string sets the sound to whatever
                // Identifier.tryParse returns for it.
                group.addConfigurator(new StringConfigurator("photon.gui.editor.timeline.clip.sound",
                        () -> audio.sound() == null ? "" : audio.sound().toString(), v -> audio.sound(Identifier.tryParse(v)), "", true));
            }
        }), null, this::changed);
        rebuildRows();
    }

    @Nullable
    public Clip selectedClip() { return selectedClip; }

    /** Sets a clip's length (a clip has a fixed length once made, so it is made again in place). */
    private void resize(Clip clip, double duration) {
        // resize works on the track of the current selection; a clip no longer in that track is
        // left as it is.
        if (selectedTrack == null) return;
        var owner = selectedTrack;
        var clips = owner.clips();
        int index = clips.indexOf(clip);
        if (index < 0) return;
        var resized = resized(clip, clip.start(), duration);
        // The copy replaces the clip immediately, so the history entry is pushed through
        // pushApplied as already applied.
        clips.set(index, resized);
        // current keeps whichever clip object is in the track now, so each redo or undo replaces
        // that object and then reselects it.
        Clip[] current = {resized};
        pushApplied("photon.gui.editor.timeline.clip.resize", () -> selectClip(owner, current[0] = swap(owner, current[0], resized)),
                () -> selectClip(owner, current[0] = swap(owner, current[0], clip)));
        selectClip(owner, resized);
    }

    private static Clip resized(Clip clip, double start, double duration) {
        // Audio clips keep their sound, and all clips keep their weight, exit mode, seam mode and
        // seed settings, so only start and duration change.
        var copy = clip instanceof AudioClip audio ? new AudioClip(start, duration, clip.weight()).sound(audio.sound())
                : new Clip(start, duration, clip.weight());
        return copy.exitMode(clip.exitMode()).seamMode(clip.seamMode()).seed(clip.randomSeed(), clip.seed());
    }

    // ---- the rows ----

    private void tickView() {
        var runtime = runtime();
        // A count of -1 for no runtime matches the value rebuildRows stores, so an editor without
        // an effect does not trigger a rebuild on every tick.
        int tracks = runtime == null ? -1 : runtime.fxData.timeline().tracks().size();
        if (runtime != shownRuntime || tracks != shownTracks) {
            // A different runtime means a different effect, so the old selection is dropped and
            // the view's preview settings are given to the new player.
            if (runtime != shownRuntime) {
                selectedTrack = null;
                selectedClip = null;
                if (runtime != null) runtime.timelinePlayer.setPreview(followSections, honourEnds);
            }
            shownRuntime = runtime;
            rebuildRows();
        }
        sectionStrip.tick();
        sectionStrip.reposition();
        // With wrap off, a finished preview stays paused where it ended instead of starting over.
        if (runtime != null && runtime.isFinished() && !wrap) editor.sceneView.particleManager.pause();
        refreshLabels();
    }

    private void refreshLabels() {
        playButton.setText(isPlaying() ? "photon.gui.editor.timeline.pause" : "photon.gui.editor.timeline.play");
        followButton.setText(followSections ? "photon.gui.editor.timeline.follow.on" : "photon.gui.editor.timeline.follow.off");
        endButton.setText(honourEnds ? "photon.gui.editor.timeline.ends.stop" : "photon.gui.editor.timeline.ends.through");
        wrapButton.setText(wrap ? "photon.gui.editor.timeline.wrap.on" : "photon.gui.editor.timeline.wrap.off");
        var runtime = runtime();
        sectionControls.setDisplay(runtime != null && !runtime.fxData.timeline().sections().isEmpty());
        // The time label reads, for example, "t=35 / 80", with the timeline duration rounded.
        timeLabel.setText(runtime == null ? Component.empty() : Component.literal("t=" + editor.sceneView.particleManager.getTime()
                + " / " + Math.round(runtime.fxData.timeline().getDuration())));
    }

    private void rebuildRows() {
        rows.clearAllScrollViewChildren();
        var runtime = runtime();
        // The count is recorded here so that tickView does not rebuild a second time for the same
        // tracks.
        shownTracks = runtime == null ? -1 : runtime.fxData.timeline().tracks().size();
        if (runtime == null) return;
        for (var track : runtime.fxData.timeline().tracks()) rows.addScrollViewChild(row(runtime, track));
    }

    private UIElement row(FXRuntime runtime, Track track) {
        var row = new UIElement().addClass("__timeline_track__").layout(layout -> layout.flexDirection(FlexDirection.ROW).height(ROW_HEIGHT));
        // A target id that does not match any object in the runtime leaves the track without a
        // target, so the row shows only its kind.
        IFXObject target = track.targetId() == null ? null : runtime.objects.get(track.targetId());
        // The label reads, for example, "Animation: Cube (intro)": the kind, then the target's
        // name, then the display name if there is one.
        Label name = new Label().setText(Component.literal(kind(track) + (target == null ? "" : ": " + target.getName())
                + (track.displayName().isEmpty() ? "" : " (" + track.displayName() + ")")));
        TimelineContext.styleLabel(name);
        name.layout(layout -> layout.width(LABEL_WIDTH));
        // Hidden overflow clips the markers and clip bars that are scrolled or zoomed past the
        // lane's edge.
        var lane = new UIElement().addClass("__timeline_lane__").layout(layout -> layout.flex(1).heightPercent(100)).setOverflowVisible(false);
        lane.addEventListener("doubleClick", e -> {
            e.stopPropagation();
            // The snapped tick is clamped to 0 or more, so a double click left of the origin adds
            // at tick 0.
            double tick = Math.max(0, snapKeyTick(xToTick(e.x), e.isCtrlDown()));
            // The track's class decides the action: signal tracks get a signal, animation tracks
            // (speed tracks included) get keys, and all other tracks get a clip.
            if (track instanceof SignalTrack signals) addSignal(signals, tick);
            else if (track instanceof AnimationTrack animation) addKeys(animation, tick, target);
            else addClip(track, tick);
        });
        row.addEventListener("mouseDown", e -> {
            if (e.button != 1) return;
            e.stopPropagation();
            var menu = TreeBuilder.Menu.start();
            // Property choices appear only for animation tracks other than speed tracks, and only
            // when the target exists in the runtime.
            if (track instanceof AnimationTrack animation && !(track instanceof SpeedTrack) && target != null) {
                menu.branch("photon.gui.editor.timeline.property.add", add -> {
                    add.leaf("photon.gui.editor.timeline.property.position", () -> addProperty(animation, PositionPropertyType.INSTANCE.create(target)));
                    add.leaf("photon.gui.editor.timeline.property.rotation", () -> addProperty(animation, RotationPropertyType.INSTANCE.create(target)));
                    add.leaf("photon.gui.editor.timeline.property.scale", () -> addProperty(animation, ScalePropertyType.INSTANCE.create(target)));
                    // ConfigPropertyType.of lists the target's animatable config properties, each
                    // labelled with its store key.
                    for (var config : ConfigPropertyType.of(target)) {
                        add.leaf(Component.literal(config.storeKey()), () -> addProperty(animation, config.create(target)));
                    }
                });
            }
            menu.leaf("photon.gui.editor.timeline.track.remove", () -> removeTrack(track));
            openMenu(e.x, e.y, menu);
        });
        if (track instanceof SignalTrack signals) {
            for (var signal : signals.signals()) lane.addChild(marker("timeline.signal", signal.time(), () -> removeSignal(signals, signal)));
        } else if (track instanceof AnimationTrack animation) {
            var times = new TreeSet<Double>();
            // Key times are collected from every channel of every property into one sorted set, so
            // a tick keyed on several channels shows a single marker.
            for (var property : animation.properties()) for (int c = 0; c < property.channelCount(); c++) times.addAll(property.keyTimes(c));
            for (double time : times) lane.addChild(marker("timeline.key", time, () -> removeKeys(animation, time)));
        } else {
            for (var clip : track.clips()) lane.addChild(clip(track, clip));
        }
        row.addChildren(name, lane);
        return row;
    }

    private static String kind(Track track) {
        return switch (track) {
            // SpeedTrack is tested before AnimationTrack, as the tests elsewhere in this view
            // treat speed tracks as animation tracks; the other order would label them Animation.
            case SpeedTrack t -> "Speed";
            case AnimationTrack t -> "Animation";
            case SignalTrack t -> "Signal";
            default -> isAudio(track) ? "Audio" : "Clips";
        };
    }

    /** An audio track: made as one, or holding audio clips. */
    private static boolean isAudio(Track track) {
        // A track counts as audio when its display name equals the audio track type's name or it
        // holds any audio clip.
        return track.displayName().equals(PhotonTrackTypes.AUDIO.name()) || track.clips().stream().anyMatch(AudioClip.class::isInstance);
    }

    private UIElement clip(Track track, Clip clip) {
        var element = new UIElement().setId("timeline.clip").addClass("__timeline_clip__").layout(layout -> layout
                .positionType(TaffyPosition.ABSOLUTE).left(tickToLocalX(clip.start())).top(1)
                .width(Math.max(2, tickToLocalX(clip.duration()))).height(ROW_HEIGHT - 2));
        if (clip == selectedClip) element.addClass("__selected__");
        // the clip shows the name of the object it switches
        var runtime = runtime();
        // targetOn(track) gives the id of the object the clip switches, which is looked up in the
        // runtime to show that object's name.
        var target = runtime == null || clip.targetOn(track) == null ? null : runtime.objects.get(clip.targetOn(track));
        if (target != null) {
            Label name = new Label().setText(Component.literal(target.getName()));
            TimelineContext.styleLabel(name);
            element.addChild(name);
        }
        element.addEventListener("mouseDown", e -> {
            e.stopPropagation();
            if (e.button == 1) {
                openMenu(e.x, e.y, TreeBuilder.Menu.start().leaf("photon.gui.editor.timeline.clip.remove", () -> removeClip(track, clip)));
                return;
            }
            // Selecting on mouse down sets selectedTrack, which the drag listeners rely on to find
            // the clip's track.
            if (clip != selectedClip) selectClip(track, clip);
            dragging = clip;
            // Pressing within 3 pixels of the right edge, or past it, starts a resize; anywhere
            // else starts a move.
            resizing = e.x >= originX() + tickToLocalX(clip.end()) - RESIZE_PIXELS;
            // grab is the offset in ticks from the clip's start to the press point, so a move
            // keeps that part of the clip under the mouse.
            grab = xToTick(e.x) - clip.start();
            beforeStart = clip.start();
            beforeDuration = clip.duration();
            element.startDrag(clip, null);
        });
        element.addEventListener("dragSourceUpdate", e -> {
            e.stopPropagation();
            if (dragging == null || selectedTrack == null) return;
            // Each update looks up the clip being dragged, which is the latest copy, and replaces
            // it with a new copy.
            int index = selectedTrack.clips().indexOf(dragging);
            if (index < 0) return;
            // A resize keeps the start and sets the duration to the snapped mouse tick minus the
            // start, at least 1 tick: start 10 with the mouse at 25.4 gives 15. A move keeps the
            // duration and sets the start to the snapped mouse tick minus grab, at least 0.
            Clip moved = resizing
                    ? resized(dragging, dragging.start(), Math.max(1, snapKeyTick(xToTick(e.x), e.isCtrlDown()) - dragging.start()))
                    : resized(dragging, Math.max(0, snapKeyTick(xToTick(e.x) - grab, e.isCtrlDown())), dragging.duration());
            selectedTrack.clips().set(index, moved);
            // The dragged and selected fields follow the new copy, because the copy is now the
            // object in the track.
            dragging = moved;
            selectedClip = moved;
        });
        element.addEventListener("dragEnd", e -> {
            e.stopPropagation();
            var moved = dragging;
            var owner = selectedTrack;
            dragging = null;
            // A drag that leaves the start and duration unchanged, such as a plain click, adds no
            // history entry.
            if (moved == null || owner == null || (moved.start() == beforeStart && moved.duration() == beforeDuration)) return;
            // The span before the drag is rebuilt as a fresh copy, so undo has its own clip object
            // to swap back in.
            var before = resized(moved, beforeStart, beforeDuration);
            var after = moved;
            Clip[] current = {after};
            pushApplied(resizing ? "photon.gui.editor.timeline.clip.resize" : "photon.gui.editor.timeline.clip.move",
                    () -> current[0] = swap(owner, current[0], after), () -> current[0] = swap(owner, current[0], before));
            selectClip(owner, after);
        });
        return element;
    }

    /** Puts {@code next} where {@code shown} is in the track; returns what is there now. */
    private Clip swap(Track track, Clip shown, Clip next) {
        // If shown is no longer in the track, nothing is replaced and shown is returned, so the
        // caller's current reference stays valid.
        int index = track.clips().indexOf(shown);
        if (index >= 0) track.clips().set(index, next);
        if (selectedClip == shown) selectedClip = next;
        return index >= 0 ? next : shown;
    }

    private UIElement marker(String id, double time, Runnable remove) {
        var element = new UIElement().setId(id).addClass("__timeline_marker__").layout(layout -> layout
                .positionType(TaffyPosition.ABSOLUTE).left(tickToLocalX(time) - 1).top(1).width(3).height(ROW_HEIGHT - 2));
        element.addEventListener("mouseDown", e -> {
            if (e.button != 1) return;
            e.stopPropagation();
            openMenu(e.x, e.y, TreeBuilder.Menu.start().leaf("photon.gui.editor.timeline.marker.remove", remove));
        });
        return element;
    }

    private void addSignal(SignalTrack track, double tick) {
        // A new signal takes the track's display name, or the default name when the track has
        // none.
        var signal = new Signal(tick, track.displayName().isEmpty() ? "signal" : track.displayName());
        push("photon.gui.editor.timeline.signal.add", () -> track.signals().add(signal), () -> track.signals().remove(signal));
    }

    private void removeSignal(SignalTrack track, Signal signal) {
        int index = track.signals().indexOf(signal);
        // The stored index is clamped to the list bounds on undo, so a signal that was not found
        // (index -1) goes back at position 0.
        push("photon.gui.editor.timeline.signal.remove", () -> track.signals().remove(signal),
                () -> track.signals().add(Math.max(0, Math.min(index, track.signals().size())), signal));
    }

    private void addProperty(AnimationTrack track, AnimatedProperty property) {
        push("photon.gui.editor.timeline.property.add", () -> track.properties().add(property), () -> track.properties().remove(property));
    }

    /** Keys every property of the track at a tick with the value it has there. */
    private void addKeys(AnimationTrack track, double tick, @Nullable IFXObject target) {
        // The property list is copied, so the redo and undo work on the same properties even if
        // the track's list changes afterwards.
        var properties = new ArrayList<>(track.properties());
        if (properties.isEmpty() && target != null) return;
        // Values are sampled once, before the push, so every redo writes the same values at the
        // tick, however the curves have changed in between.
        var values = properties.stream().map(property -> property.sample(tick)).toList();
        push("photon.gui.editor.timeline.key.add", () -> {
            for (int i = 0; i < properties.size(); i++) {
                float[] value = values.get(i);
                for (int c = 0; c < value.length; c++) properties.get(i).putKey(c, tick, value[c]);
            }
        }, () -> {
            // Undo removes the key at the tick from every channel of each property that was
            // captured.
            for (var property : properties) for (int c = 0; c < property.channelCount(); c++) property.removeKey(c, tick);
        });
    }

    private void removeKeys(AnimationTrack track, double tick) {
        // For each property, the value and the channels that had a key at the tick are recorded.
        // Undo then restores only those channels, with their sampled values, and leaves channels
        // that had no key without one.
        var removed = new ArrayList<float[]>();
        var keyed = new ArrayList<boolean[]>();
        for (var property : track.properties()) {
            removed.add(property.sample(tick));
            boolean[] has = new boolean[property.channelCount()];
            for (int c = 0; c < has.length; c++) has[c] = property.keyTimes(c).contains(tick);
            keyed.add(has);
        }
        var properties = new ArrayList<>(track.properties());
        push("photon.gui.editor.timeline.key.remove", () -> {
            for (var property : properties) for (int c = 0; c < property.channelCount(); c++) property.removeKey(c, tick);
        }, () -> {
            for (int i = 0; i < properties.size(); i++) {
                float[] value = removed.get(i);
                boolean[] has = keyed.get(i);
                for (int c = 0; c < value.length; c++) if (has[c]) properties.get(i).putKey(c, tick, value[c]);
            }
        });
    }

    @Override
    public void draw(GuiGraphics graphics) {
        super.draw(graphics);
        // The section guides are drawn over the rows area, from the row label column to the right
        // edge, after the children so that they sit on top of the clips.
        sectionStrip.drawGuides(graphics, originX(), rows.getPositionY(), getSizeWidth() - LABEL_WIDTH, rows.getSizeHeight());
    }
}
