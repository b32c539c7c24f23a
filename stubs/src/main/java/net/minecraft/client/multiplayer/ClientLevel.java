// Stand-in for the client's level: reads blocks from the chunks it has received.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public boolean isClientSide() { return true; }

    /** A block update from the server: the chunks are shared, so only the notification is left. */
    public void blockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, state, java.util.EnumSet.allOf(net.minecraft.core.Direction.class), false));
    }

    /** A block set on the client itself. */
    @Override
    protected void onBlockChanged(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState old, net.minecraft.world.level.block.state.BlockState now) {
        blockUpdated(pos, now);
    }

    @Nullable
    @Override
    public LevelChunk getChunkAt(int chunkX, int chunkZ) { return chunkSource.getChunk(chunkX, chunkZ, false); }
}
