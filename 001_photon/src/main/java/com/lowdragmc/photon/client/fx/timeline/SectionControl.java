package com.lowdragmc.photon.client.fx.timeline;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Section API for a running {@link TimelinePlayer}. Control methods do nothing once the timeline has
 * stopped or finished, and return false where the call cannot change anything.
 */
public final class SectionControl {
    private final TimelinePlayer player;

    SectionControl(TimelinePlayer player) {
        this.player = player;
    }

    /** Whether this timeline has any named sections. */
    public boolean hasSections() {
        return player.clock().hasSections();
    }

    /** Section names in time order. */
    public List<String> names() {
        return player.clock().names();
    }

    /** Current or pending-jump section, or null before the first section or when not playing. */
    @Nullable
    public String current() {
        // Hides the clock state once the player has stopped or finished, even though the clock
        // itself may still name a section.
        return playing() ? player.clock().current() : null;
    }

    /** Repeat pass index of the current section. */
    public int pass() {
        // Not gated on playing, so the last pass index is still readable after playback stops.
        return player.clock().pass();
    }

    /** Jump to a section at the next frame boundary. False while stopped/ended or for an unknown name. */
    public boolean jumpTo(String name) {
        // The playing check short-circuits, so a stopped player never touches the clock's pending
        // state.
        return playing() && player.clock().jumpTo(name);
    }

    /** Queue a section to start at the current section's next seam, cutting any passes left. */
    public boolean queue(String name) {
        return playing() && player.clock().queue(name);
    }

    /** Leave the current section after its current pass and any queued work complete. */
    public boolean advance() {
        return playing() && player.clock().advance();
    }

    /** Ask the configured release section to become the controlled exit/queue target. */
    public boolean release() {
        return playing() && player.clock().release();
    }

    /** Whether the release has been requested or the release section reached. */
    public boolean isReleased() {
        // Not gated on playing, so the release state can still be read after stopping.
        return player.clock().isReleased();
    }

    /** Whether this timeline has a configured release section. */
    public boolean hasRelease() {
        return player.clock().hasRelease();
    }

    private boolean playing() {
        return !player.isStopped() && !player.isFinished();
    }
}
