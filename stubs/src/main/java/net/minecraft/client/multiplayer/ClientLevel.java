// Stand-in for the client's level: reads blocks from the chunks it has received.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public boolean isClientSide() { return true; }

    @Nullable
    @Override
    public LevelChunk getChunkAt(int chunkX, int chunkZ) { return chunkSource.getChunk(chunkX, chunkZ, false); }
}
