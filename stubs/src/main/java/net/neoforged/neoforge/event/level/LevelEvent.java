// Stand-in for the loader's level events (game bus).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class LevelEvent extends Event {
    private final Level level;

    public LevelEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    /** A level is unloaded: the client leaves it, or the game stops. */
    public static class Unload extends LevelEvent {
        public Unload(Level level) { super(level); }
    }
}
