package com.lowdragmc.photon.client.fx.timeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Core timing/state machine for a timeline's named sections. Pure data - no Minecraft access.
 *
 * <h2>State</h2>
 * What matters is the {@code (current, pass)} pair plus a few pending fields. {@code current} is
 * {@code -1} before the first section, the section index while active, or {@code names.length} once the
 * playhead has run past the last section.
 *
 * <h2>Pass and repeat counting</h2>
 * <ul>
 *   <li><b>Repeats:</b> entering a section resets {@code pass} to 0; crossing its end without advancing
 *       increments it and rewinds to the section start. A {@code repeat=N>0} section runs N passes total;
 *       {@code repeat=0} wraps until an {@link #advance()} or a wind-down forces the exit.</li>
 *   <li><b>Wind-down:</b> after {@link #beginWindDown}, every entered section is marked visited, and a
 *       linear exit or jump into a visited section ends the sequence instead.</li>
 * </ul>
 *
 * <h2>Seam decisions and the frame cap</h2>
 * Release, queue, repeat and authored exits all act at the next seam reached, through the single
 * {@link #decide()} call made in {@link #step}. {@link #seamBreaks} tells whether the seam of the
 * current section needs such a decision, and {@link #frameCap()} is just below that seam only in that
 * case, {@link Double#POSITIVE_INFINITY} otherwise.
 *
 * <h2>Jump listeners</h2>
 * Wraps, GOTO/queue jumps and applied user jumps are reported to an optional {@link JumpListener} as a
 * plain {@code (from, to)} seek, and are also flagged for {@link #consumeJumped}.
 */
public class SectionClock {
    /**
     * Upper bound on seams crossed in one step. Past it the step is held at the current section
     * start and capped() reports true, so zero-length sections cannot spin forever.
     */
    private static final int MAX_SEAMS_PER_STEP = 64;

    /** Receives the jumps that made the playhead leave its nominal path (see the class doc). */
    public interface JumpListener {
        void jumped(double fromTime, double toTime);
    }

    /** How the playhead leaves a section at its seam. */
    private enum Exit {
        LINEAR,
        WRAP,
        JUMP,
        END
    }

    private final String[] names;
    private final double[] starts;
    private final double[] ends;
    /** Pass count for each section. {@code 0} repeats until an advance or wind-down forces leaving it. */
    private final int[] repeats;
    private final TimelineSection.Then[] thens;
    /** Jump destination per section for {@code GOTO}, resolved to an index, or {@code -1}. */
    private final int[] targets;
    /** Names of sections dropped for a duplicate start or for starting at or after the duration. */
    private final List<String> skipped = new ArrayList<>();

    private final int release;
    private final boolean releaseNow;
    /** The section playback is on; {@code -1} before the first, {@code names.length} once past the last. */
    private int current = -1;
    private int pass;
    /** A jump applied at the next frame boundary, or {@code -1}. */
    private int pendingJump = -1;
    /** One section to play from the current section's next seam, or {@code -1}. */
    private int pendingQueue = -1;
    /** The section a controlled exit is leaving for, or {@code -1}. */
    private int exitTarget = -1;
    /** True once {@link #advance()} asked the current section to leave after the current pass. */
    private boolean advanceRequested;
    private boolean releasePending;
    /** True once control has entered the release section. */
    private boolean releaseEntered;
    /** Once true, the seam that first hits an already visited section ends the sequence. */
    private boolean windingDown;
    /** Marks sections entered during the current wind-down. */
    private boolean[] visited;
    /** The sequence ended at a seam and waits for {@link #markEnded()}. */
    private boolean endPending;
    /** The current sequence is over and no further controls should affect it. */
    private boolean ended;
    /** Set on every jump or wrap until {@link #consumeJumped()} reads it. */
    private boolean jumped;
    /** Whether section exits and repeats are applied; when false the clock runs linearly. */
    private boolean follow = true;
    /** The playhead time. */
    private double time;

    /** True once a step hit the seam guard and was held at the section start. */
    private boolean capped;
    /** Hard time cap keeping the clock at-or-before the first seam that needs a decision. */
    private double frameCap = Double.POSITIVE_INFINITY;
    /** Start of the next window to emit. */
    private double signalFrom = -1;
    private final List<Window> windows = new ArrayList<>();
    @Nullable private JumpListener jumpListener;

    /**
     * @param sections the timeline's sections (any order; normalised here).
     * @param duration the whole timeline length - the implicit final segment runs to here.
     * @param release  the release section's name, or {@code null}.
     */
    public SectionClock(List<TimelineSection> sections, double duration, @Nullable String release,
                        boolean releaseNow) {
        // Sections may be authored in any order. Keep the first occurrence for duplicate starts, as
        // equal-time markers do not have a meaningful order. A section at or beyond the duration is dropped.
        var ordered = new ArrayList<>(sections);
        ordered.sort(Comparator.comparingDouble(TimelineSection::start));
        var kept = new ArrayList<TimelineSection>();
        for (var section : ordered) {
            // The list is sorted ascending, so this only fires on an equal start. List.sort is
            // stable, so the first authored section with that start is kept.
            if (!kept.isEmpty() && section.start() <= kept.getLast().start()) {
                skipped.add(section.name());
                continue;
            }
            kept.add(section);
        }
        // Sorting means only a tail of sections can reach the duration, so trimming from the end
        // is enough.
        while (!kept.isEmpty() && kept.getLast().start() >= duration) {
            skipped.add(kept.removeLast().name());
        }

        int size = kept.size();
        names = new String[size];
        starts = new double[size];
        ends = new double[size];
        repeats = new int[size];
        thens = new TimelineSection.Then[size];
        targets = new int[size];
        for (int i = 0; i < size; i++) {
            var section = kept.get(i);
            names[i] = section.name();
            // Negative starts clamp to 0. Two negative starts both become 0, which leaves a
            // zero-length first section.
            starts[i] = Math.max(0, section.start());
            repeats[i] = section.repeat();
            thens[i] = section.then();
        }
        // The last section ends at the timeline duration.
        for (int i = 0; i < size; i++) {
            // Each section ends where the next starts. For example, starts {0, 10, 25} with
            // duration 40 give ends {10, 25, 40}.
            ends[i] = i + 1 < size ? starts[i + 1] : duration;
            // Resolve the jump target to an index. A dangling name resolves to -1, which decide()
            // treats as a linear exit.
            targets[i] = thens[i] == TimelineSection.Then.GOTO ? indexOf(kept.get(i).target()) : -1;
        }
        // An unknown release name also gives -1, so hasRelease() is false and release() is
        // refused.
        this.release = release == null ? -1 : indexOf(release);
        this.releaseNow = releaseNow;
        this.visited = new boolean[size];
    }

    /**
     * Begin (or re-begin) playback from time 0, or from the start of {@code startSection} when named.
     */
    public void begin(@Nullable String startSection) {
        // An unknown start name falls back to time 0. That may still be before the first section,
        // which gives current -1.
        int at = startSection == null ? -1 : indexOf(startSection);
        time = at >= 0 ? starts[at] : 0;
        current = segmentAt(time);
        pass = 0;
        pendingJump = pendingQueue = -1;
        capped = jumped = false;
        ended = endPending = windingDown = false;
        releasePending = advanceRequested = false;
        // The release latch is only set here when playback starts inside the release section
        // itself.
        releaseEntered = current >= 0 && current == release;
        Arrays.fill(visited, false);
        // Starts one step below time, so the first window begins strictly before the playhead.
        signalFrom = Math.nextDown(time);
        windows.clear();
        frameCap = frameLimit();
    }

    /**
     * Jump to {@code section} at the next frame boundary. Returns {@code false} if it is unknown or
     * controls are not accepted.
     */
    public boolean jumpTo(String section) {
        int at = indexOf(section);
        if (at < 0 || !accepting()) return false;
        pendingJump = at;
        pendingQueue = -1;
        advanceRequested = false;
        releaseEntered = false;
        releasePending = false;
        return true;
    }

    /** Queue {@code section} to start at the current section's next seam, cutting any passes left. */
    public boolean queue(String section) {
        int at = indexOf(section);
        if (at < 0 || !accepting()) return false;
        pendingQueue = at;
        // Queueing can replace or clear the release destination before the current section exits.
        releaseEntered = false;
        releasePending = false;
        return true;
    }

    /** Leave the current section after its current pass and queued work run. */
    public boolean advance() {
        // A pending jump counts as a section to leave. Before the first section with no jump,
        // there is nothing to advance.
        int at = pendingJump >= 0 ? pendingJump : current;
        if (!accepting() || at < 0) return false; // Nothing to leave
        advanceRequested = true;
        return true;
    }

    /** Queue the configured release section, or jump to it immediately when {@code releaseNow} is set. */
    public boolean release() {
        if (release < 0 || isReleased() || !accepting()) return false;
        requestRelease();
        return true;
    }

    /**
     * Start the one-shot finite playback behaviour. Already released sequences need no further request;
     * otherwise this reuses {@link #requestRelease()} as its leave/queue mechanism. Exits which would
     * enter previously visited sections end the clock instead.
     */
    public boolean beginWindDown() {
        // Wind-down needs a release section and cannot start once the playhead is past the last
        // section.
        if (release < 0 || windingDown || ended || endPending || current >= names.length) return false;
        // A release that was already requested or entered is kept as it is, not re-requested.
        if (!isReleased()) requestRelease();
        windingDown = true;
        // A seam may still land on the currently heard section after wind-down starts.
        if (current >= 0) visited[current] = true;
        return true;
    }

    /** Release immediately in jump mode, otherwise leave the current section at the next seam. */
    private void requestRelease() {
        if (releaseNow) {
            // Jump mode supersedes any queued section and pending advance. Queue mode only
            // replaces the queued section.
            pendingJump = release;
            pendingQueue = -1;
            advanceRequested = false;
        } else {
            pendingQueue = release;
        }
        // Stays set until enter() reaches the release section, so isReleased() is true in between.
        releasePending = true;
    }

    /** Whether section controls are currently accepted. */
    private boolean accepting() {
        // Past the last section there is nothing left to steer.
        return follow && !windingDown && !ended && !endPending && current < names.length;
    }

    /** Apply a pending user jump at a frame boundary. Returns true when it changed {@link #time}. */
    public boolean applyPendingJump() {
        if (pendingJump < 0) return false;
        int to = pendingJump;
        pendingJump = -1;
        double from = time;
        // enter() runs before time moves so the release latch and visited marks follow the target.
        // frameCap is refreshed by the next step().
        enter(to);
        time = starts[to];
        signalFrom = Math.nextDown(time);
        jumped = true;
        if (jumpListener != null) jumpListener.jumped(from, time);
        return true;
    }

    /**
     * Advance {@link #time} by {@code dt}, traversing any number of seams. A no-op once the sequence has
     * ended or is about to, and for a non-positive {@code dt}.
     */
    public void step(double dt) {
        // The cap is computed from the state before this step moves, so it describes the seam
        // ahead of the current position.
        frameCap = frameLimit();
        // The negated comparison also rejects NaN.
        if (ended || endPending || !(dt > 0)) return;
        double t = time + dt;
        int seams = 0;
        // Before the first section this seam is starts[0]. Past the last one it is infinite, so
        // the loop stops.
        while (t >= segmentEnd(current)) {
            double end = segmentEnd(current);
            // Guard against zero-length sections looping forever within one step.
            if (++seams > MAX_SEAMS_PER_STEP) {
                // The leftover time is dropped and the playhead restarts at the section start (0
                // before the first).
                t = current >= 0 ? starts[current] : 0;
                capped = true;
                break;
            }
            // decide() consumes the queue and advance flags, so it must run exactly once per seam
            // crossed. With follow off, every seam is linear.
            Exit exit = follow ? decide() : Exit.LINEAR;
            if (exit == Exit.LINEAR) {
                int next = current + 1;
                // Running off the last section parks current at names.length. Time keeps the full
                // t, even past the duration.
                if (next >= names.length) {
                    current = names.length;
                    break;
                }
                // A finite sequence stops instead of entering previously heard material.
                if (windingDown && visited[next]) {
                    endAt(end);
                    return;
                }
                enter(next);
                // Linear exits close no window, so the open window keeps growing across sections.
                continue;
            }
            if (exit == Exit.WRAP) {
                // Wrap back to the section start for another pass.
                closeWindow(end);
                double start = starts[current];
                // Overshoot carries into the next pass. For example, section 10 to 20 with t = 23
                // resumes at 13.
                t = start + (t - end);
                pass++;
                moved(end, start);
                continue;
            }
            if (exit == Exit.JUMP) {
                // Loop-back: a jump into anything already heard ends finite playback.
                if (windingDown && visited[exitTarget]) {
                    endAt(end); return;
                }
                closeWindow(end);
                int to = exitTarget;
                // Overshoot carries into the target. For example, end 20, t = 23 and target start
                // 5 give 8.
                t = starts[to] + (t - end);
                enter(to);
                moved(end, starts[to]);
                continue;
            }
            // Exit.END: the sequence stops at this seam.
            endAt(end);
            return;
        }
        // Reached only when no seam ended the sequence. endAt() has already set time on the other
        // paths.
        time = t;
    }

    /**
     * Decide the section's exit behaviour at the seam - the single decision point for
     * queue/repeat/authored exits. A pending queue wins; otherwise {@link TimelineSection.Then} applies
     * once no further repeat pass is due.
     */
    private Exit decide() {
        // Queue is a one-off runtime override, so it beats the authored sequence options.
        if (pendingQueue >= 0) {
            // The queue is consumed here. It also cancels a pending advance, because the queued
            // jump is itself the exit.
            exitTarget = pendingQueue;
            pendingQueue = -1;
            advanceRequested = false;
            return Exit.JUMP;
        }
        // Before the first section, only a queue can redirect. Otherwise playback runs into the
        // first section.
        if (current < 0) return Exit.LINEAR;
        // Manual advance takes precedence over the repetitions
        if (repeatsAgain()) return Exit.WRAP;
        // advanceRequested only helps us to reach this point: once it is used to force this last seam
        // to exit, it must be cleared before deciding where the exit goes.
        advanceRequested = false;
        return switch (thens[current]) {
            case LINEAR -> Exit.LINEAR;
            case END -> Exit.END;
            case GOTO -> {
                exitTarget = targets[current];
                // A GOTO whose target name did not resolve behaves as a linear exit.
                yield exitTarget >= 0 ? Exit.JUMP : Exit.LINEAR;
            }
        };
    }

    /**
     * Enter {@code section}: first visit of a pass. Resets {@code pass} and drives both the release
     * latch and the wind-down {@code visited} bookkeeping.
     */
    private void enter(int section) {
        current = section;
        pass = 0;
        // release is -1 when unset, which never equals a section index.
        if (section == release) {
            releaseEntered = true;
            releasePending = false;
        }
        if (windingDown) visited[section] = true;
    }

    /** Record a jump or wrap and notify the listener. */
    private void moved(double from, double to) {
        jumped = true;
        signalFrom = Math.nextDown(to);
        if (jumpListener != null) jumpListener.jumped(from, to);
    }

    /** A finite sequence ends at the seam but emits the already-open window first. */
    private void endAt(double end) {
        closeWindow(end);
        // Overshoot past the seam is dropped, and no later window can open before markEnded().
        signalFrom = end;
        time = end;
        endPending = true;
    }

    private void closeWindow(double end) {
        // Empty or backward intervals are not emitted. This happens when a wrap or jump lands on
        // the seam just left.
        if (end > signalFrom) {
            windows.add(new Window(signalFrom, end, current == names.length - 1));
        }
    }

    /** Turn a pending end into a final end. */
    public void markEnded() {
        endPending = false;
        ended = true;
    }

    public double time() { return time; }

    /** Latest step destination, limited to just before the first seam that needs a decision. */
    public double frameCap() { return frameCap; }

    /** Pure calculation behind {@link #frameCap()}: the seam end only when a decision is due there. */
    private double frameLimit() {
        // Once ended, the cap pins the playhead where it stopped.
        if (endPending || ended) return time;
        if (!follow || current >= names.length) return Double.POSITIVE_INFINITY;
        // One step below the seam, so a capped step stays before it and step() still makes the
        // decision there.
        return seamBreaks() ? Math.nextDown(segmentEnd(current)) : Double.POSITIVE_INFINITY;
    }

    /** Whether a queue, authored exit/repeat or wind-down must resolve at the end of {@code current}. */
    private boolean seamBreaks() {
        if (pendingQueue >= 0) return true;
        // Before the first section, only a queued jump needs a decision.
        if (current < 0) return false;
        if (repeatsAgain() || thens[current] == TimelineSection.Then.END
            || (thens[current] == TimelineSection.Then.GOTO && targets[current] >= 0)) return true;
        int next = current + 1;
        // During wind-down, a linear exit into a visited section ends the sequence, so that seam
        // also needs a decision.
        return windingDown && next < names.length && visited[next];
    }

    /** Whether the current section starts another pass at its end. */
    private boolean repeatsAgain() {
        // Side-effect free, unlike decide(), so frameLimit() can call it freely. For repeat = 3,
        // passes 0 and 1 wrap and pass 2 exits, giving 3 passes. A negative repeat gives a single
        // pass.
        int repeat = repeats[current];
        // Pending advance takes priority over the repeat count.
        return !advanceRequested && (repeat == 0
            ? !windingDown : pass + 1 < repeat);
    }

    /**
     * The section playback is on, or {@code null} before the first section and once the sequence has
     * ended. A pending jump is reported immediately so callers see their own seek before
     * {@link #applyPendingJump()} runs.
     */
    @Nullable
    public String current() {
        int at = pendingJump >= 0 ? pendingJump : current;
        // Once the playhead is past the last section, the result is null like before the first.
        return at < 0 || at >= names.length || ended || endPending ? null : names[at];
    }

    public int pass() { return pass; }

    /** Whether the release has been requested or the release section entered. */
    public boolean isReleased() { return releasePending || releaseEntered; }

    /** Whether {@link #beginWindDown} has changed this playback into a finite sequence. */
    public boolean isWindingDown() { return windingDown; }

    public boolean endPending() { return endPending; }

    /** Whether the sequence has ended and no future transport control is relevant. */
    public boolean ended() { return ended; }

    /** Whether this timeline declares sections. */
    public boolean hasSections() { return names.length > 0; }

    /** Whether a release section is configured. */
    public boolean hasRelease() { return release >= 0; }

    /** Section names in time order. */
    public List<String> names() { return List.of(names); }

    // ------------------------------------------------------------ diagnostics + jump consumption

    /** Sections that were dropped during normalisation. */
    public List<String> skipped() { return skipped; }

    /** Whether a step hit the seam guard. */
    public boolean capped() { return capped; }

    /** Whether a jump or wrap happened since the last call; clears the flag. */
    public boolean consumeJumped() {
        boolean was = jumped;
        jumped = false;
        return was;
    }

    /** Choose whether {@link #step} applies section behaviour or runs linearly. */
    public void follow(boolean follow) { this.follow = follow; }

    public boolean follow() { return follow; }

    /** Set the {@linkplain JumpListener} notified on every wrap and jump. */
    public void jumpListener(@Nullable JumpListener listener) { this.jumpListener = listener; }

    /** One output interval emitted during a time step; {@code inclusive} when it closes the last section. */
    public record Window(double from, double to, boolean inclusive) {}

    /** Start of the next window to emit. */
    public double signalFrom() { return signalFrom; }

    public void signalFrom(double from) { this.signalFrom = from; }

    /** Drain the time windows closed by wraps, jumps and the end. */
    public List<Window> takeWindows() {
        // Returns a snapshot and clears the buffer, so each window is handed out once.
        if (windows.isEmpty()) return List.of();
        var result = List.copyOf(windows);
        windows.clear();
        return result;
    }

    private int indexOf(String name) {
        // Null and empty names never match. If names repeat, the earliest section wins.
        if (name == null || name.isEmpty()) return -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }

    /** Index of the segment containing {@code t}, {@code -1} before the first section, or the end slot. */
    private int segmentAt(double t) {
        int at = -1;
        for (int i = 0; i < names.length; i++) {
            // Finds the last section starting at or before t. With starts {0, 10, 25}, t = 12
            // gives 1 and t = -1 gives -1.
            if (t >= starts[i]) at = i;
        }
        // At or past the last section's end counts as the end slot.
        return at == names.length - 1 && at >= 0 && t >= ends[at] ? names.length : at;
    }

    /** End time of segment {@code segment}; {@link Double#POSITIVE_INFINITY} once past the last one. */
    private double segmentEnd(int segment) {
        // With no sections, every segment is infinite, so step() never crosses a seam.
        if (segment < 0) return names.length > 0 ? starts[0] : Double.POSITIVE_INFINITY;
        if (segment >= names.length) return Double.POSITIVE_INFINITY;
        return ends[segment];
    }
}
