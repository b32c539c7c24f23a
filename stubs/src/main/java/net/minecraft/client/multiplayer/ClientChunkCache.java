// Stand-in for the client's chunk cache: the chunk columns the client has received.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientChunkCache {
    private final ClientLevel level;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    /** The loaded chunk, or null when the client hasn't received it. */
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) { return loaded.get(ChunkPos.asLong(x, z)); }

    /** A chunk arrives from the server. */
    public void replaceWithPacketData(LevelChunk chunk) {
        loaded.put(chunk.getPos().toLong(), chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
    }

    /** The server unloads a chunk on the client. */
    public void drop(ChunkPos pos) {
        LevelChunk chunk = loaded.remove(pos.toLong());
        if (chunk != null) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
    }

}
