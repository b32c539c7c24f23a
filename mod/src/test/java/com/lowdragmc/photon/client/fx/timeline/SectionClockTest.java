/*
 * Checks how a SectionClock moves through named sections tick by tick: repeat passes, GOTO jumps,
 * sections it drops, capped jump loops, winding down, release and queued jumps. A clock is built
 * from sections with start times, a total duration, an optional release section name and a
 * release-now flag, and it is begun before any step. Time advances only through run.
 */
package com.lowdragmc.photon.client.fx.timeline;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The section clock's rules and error paths. */
class SectionClockTest {
    static SectionClock clock(double duration, String release, boolean releaseNow, TimelineSection... sections) {
        var clock = new SectionClock(List.of(sections), duration, release, releaseNow);
        clock.begin(null);
        return clock;
    }

    static void run(SectionClock clock, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // A jump requested during a step is only pending, and applying it is what moves the
            // time. The release-now test reads time before and after applying, so run applies
            // before each one-tick step.
            clock.applyPendingJump();
            clock.step(1);
        }
    }

    @Test
    void repeatsCountPassesAndGotoJumps() {
        // Section a spans 0 to 10, b 10 to 20 and c 20 to 30. a's three passes fill ticks 0 to 30,
        // so tick 25 falls in pass 2 and tick 35 in b. b's end at tick 45 sends the clock back to
        // a at pass 0.
        var clock = clock(30, null, false,
                new TimelineSection("a", 0).repeat(3),
                new TimelineSection("b", 10).then(TimelineSection.Then.GOTO).target("a"),
                new TimelineSection("c", 20));
        run(clock, 25);
        assertEquals("a", clock.current(), "three passes of a take 30 ticks");
        assertEquals(2, clock.pass());
        run(clock, 10);
        assertEquals("b", clock.current());
        run(clock, 10);
        assertEquals("a", clock.current(), "b goes back to a");
        assertEquals(0, clock.pass());
    }

    @Test
    void malformedSectionsAreDroppedOrFallBack() {
        // dup starts at 5 like x, and late starts past the 20-tick duration, so neither is kept.
        // y's GOTO names no kept section.
        var clock = new SectionClock(List.of(new TimelineSection("x", 5), new TimelineSection("dup", 5),
                new TimelineSection("late", 40), new TimelineSection("y", 10).then(TimelineSection.Then.GOTO).target("missing")),
                20, "nope", false);
        assertEquals(List.of("x", "y"), clock.names());
        assertEquals(List.of("dup", "late"), clock.skipped());
        assertFalse(clock.hasRelease(), "an unknown release section is no release");
        clock.begin("y");
        run(clock, 15);
        assertNull(clock.current(), "a GOTO to an unknown section goes on linearly, past the end");
        assertFalse(clock.ended());
    }

    @Test
    void zeroLengthLoopsAreCappedAndWindDownEndsOnAVisitedSection() {
        // a and b each last a ten-millionth of a tick and jump to one another, so one step would
        // cross them without end.
        var spin = clock(10, null, false, new TimelineSection("a", 0).then(TimelineSection.Then.GOTO).target("b"),
                new TimelineSection("b", 0.0000001).then(TimelineSection.Then.GOTO).target("a"),
                new TimelineSection("c", 0.0000002));
        run(spin, 1);
        assertTrue(spin.capped(), "a jump loop is held instead of spinning");

        // Wind-down begins in loop after 5 ticks. Twenty more ticks reach out, whose end at 40
        // jumps back to loop, which was already visited.
        var wind = clock(40, "out", false, new TimelineSection("loop", 0).repeat(0),
                new TimelineSection("out", 20).then(TimelineSection.Then.GOTO).target("loop"));
        run(wind, 5);
        assertTrue(wind.beginWindDown());
        assertFalse(wind.jumpTo("out"), "no control while winding down");
        run(wind, 20);
        assertEquals("out", wind.current());
        run(wind, 20);
        assertTrue(wind.endPending(), "going back to the visited loop ends the sequence");
    }

    @Test
    void releaseNowJumpsAtOnceAndTheQueueCutsRemainingPasses() {
        var now = clock(30, "out", true, new TimelineSection("a", 0).repeat(0), new TimelineSection("out", 20));
        run(now, 3);
        assertTrue(now.release());
        assertEquals("out", now.current(), "a pending jump already names its section");
        now.applyPendingJump();
        assertEquals(20, now.time());

        // a lasts 10 ticks with five passes. b is queued at tick 3 and takes over when a's first
        // pass ends at tick 10, so tick 11 is in b.
        var queued = clock(30, null, false, new TimelineSection("a", 0).repeat(5), new TimelineSection("b", 10));
        run(queued, 3);
        assertTrue(queued.queue("b"));
        run(queued, 8);
        assertEquals("b", queued.current(), "the queue is taken at the next seam");
    }
}
