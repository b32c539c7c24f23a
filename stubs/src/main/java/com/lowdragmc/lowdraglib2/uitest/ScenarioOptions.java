// Stand-in for the maker library's scenario options: what a scenario asks of its run.
package com.lowdragmc.lowdraglib2.uitest;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ScenarioOptions {
    private final Set<String> tags = new LinkedHashSet<>();
    private int guiScale = 1;
    private long scenarioTimeoutMs = 300_000;
    private boolean requiresWorld = true;
    private long defaultTimeoutMs = 10_000;

    public ScenarioOptions tags(String... tags) {
        this.tags.addAll(List.of(tags));
        return this;
    }

    /** The GUI scale: screenshots are this many pixels a GUI pixel. */
    public ScenarioOptions guiScale(int scale) {
        this.guiScale = Math.max(1, scale);
        return this;
    }

    /** The whole run's time limit; past it the remaining steps are skipped (teardowns still run). */
    public ScenarioOptions scenarioTimeoutMs(long ms) {
        this.scenarioTimeoutMs = ms;
        return this;
    }

    /** Whether the run needs a level and a player. */
    public ScenarioOptions requiresWorld(boolean requires) {
        this.requiresWorld = requires;
        return this;
    }

    /** The timeout of a wait that has no {@code timeoutMs} before it. */
    public ScenarioOptions defaultTimeoutMs(long ms) {
        this.defaultTimeoutMs = ms;
        return this;
    }

    public Set<String> tags() { return tags; }

    public int guiScale() { return guiScale; }

    public long scenarioTimeoutMs() { return scenarioTimeoutMs; }

    public boolean requiresWorld() { return requiresWorld; }

    public long defaultTimeoutMs() { return defaultTimeoutMs; }
}
