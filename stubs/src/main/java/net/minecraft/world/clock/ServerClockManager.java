// Stand-in for the server's clocks: each clock's total ticks, advanced by the server tick while the rule
// ADVANCE_TIME holds.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

import java.util.HashMap;
import java.util.Map;

public class ServerClockManager {
    private final Map<WorldClock, Long> ticks = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) { return ticks.getOrDefault(clock.value(), 0L); }

    public void setTotalTicks(Holder<WorldClock> clock, long total) { ticks.put(clock.value(), total); }

    /** One server tick. */
    public void tick() { ticks.replaceAll((clock, total) -> total + 1); }
}
