package com.lowdragmc.photon.gui.editor.view.timeline;

import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.SignalTrack;
import com.lowdragmc.photon.client.fx.timeline.SpeedTrack;
import com.lowdragmc.photon.client.fx.timeline.Track;

import java.util.List;
import java.util.function.Supplier;

/**
 * The kinds of track the timeline editor adds: each makes a new track of its kind.
 */
public final class PhotonTrackTypes {
    /** A kind of track: its name key and how a new one is made. */
    public record TrackType(String name, Supplier<Track> factory) {
        public Track create() {
            return factory.get();
        }
    }

    /** Clips switch the target on while they play (states). */
    public static final TrackType CONTROL = new TrackType("control", Track::new);
    /** Signals fired at points in time. */
    public static final TrackType SIGNAL = new TrackType("signal", SignalTrack::new);
    /** Clips that play sounds: named so, its clips are audio clips. */
    public static final TrackType AUDIO = new TrackType("audio", () -> new Track().displayName("audio"));
    /** Keyed values of the target's properties. */
    public static final TrackType ANIMATION = new TrackType("animation", AnimationTrack::new);
    /** Clips that turn the target on. */
    public static final TrackType ACTIVATOR = new TrackType("activator", Track::new);
    /** The target's time scale over time. */
    public static final TrackType SPEED = new TrackType("speed", SpeedTrack::new);

    public static final List<TrackType> ALL = List.of(CONTROL, ACTIVATOR, SIGNAL, AUDIO, ANIMATION, SPEED);

    private PhotonTrackTypes() {}
}
