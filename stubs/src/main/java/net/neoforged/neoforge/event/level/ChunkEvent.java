// Stand-in for the loader's chunk events (game bus), fired as a level loads or drops a chunk column.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkEvent extends LevelEvent {
    private final LevelChunk chunk;

    public ChunkEvent(Level level, LevelChunk chunk) {
        super(level);
        this.chunk = chunk;
    }

    public LevelChunk getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        public Load(Level level, LevelChunk chunk) { super(level, chunk); }
    }

    public static class Unload extends ChunkEvent {
        public Unload(Level level, LevelChunk chunk) { super(level, chunk); }
    }
}
