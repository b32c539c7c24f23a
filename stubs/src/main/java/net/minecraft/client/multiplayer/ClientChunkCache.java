// Stand-in for the client's chunk cache: the chunk columns the client has received.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientChunkCache {
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();

    /** The loaded chunk, or null when the client hasn't received it. */
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) { return loaded.get(ChunkPos.asLong(x, z)); }

    /** A chunk arrives from the server. */
    public void replaceWithPacketData(LevelChunk chunk) { loaded.put(chunk.getPos().toLong(), chunk); }

    /** The server unloads a chunk on the client. */
    public void drop(ChunkPos pos) { loaded.remove(pos.toLong()); }

    public int getLoadedChunksCount() { return loaded.size(); }
}
