// Stand-in for the server's clock manager: the total ticks of each world clock, advanced with the server tick
// while the game rule advance_time is on.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerClockManager {
    private final Map<WorldClock, Long> ticks = new ConcurrentHashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) { return ticks.getOrDefault(clock.value(), 0L); }

    public void setTotalTicks(Holder<WorldClock> clock, long total) { ticks.put(clock.value(), total); }

    /** One server tick of every clock. */
    public void tick() { ticks.merge(WorldClock.OVERWORLD, 1L, Long::sum); }
}
