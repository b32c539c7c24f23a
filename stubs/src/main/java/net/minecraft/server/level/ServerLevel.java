// Stand-in for the server's level: a flat world generated per chunk column on first use.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerLevel extends Level {
    /** The floor: stone from FLOOR_BOTTOM, then dirt, and grass at FLOOR_TOP, air above. */
    public static final int FLOOR_BOTTOM = 60, FLOOR_TOP = 63;
    private final MinecraftServer server;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public net.minecraft.world.level.gamerules.GameRules getGameRules() { return server.getGameRules(); }

    public net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionTypeRegistration() {
        return net.minecraft.core.Holder.direct(dimensionType());
    }

    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return net.minecraft.world.level.dimension.DimensionType.OVERWORLD; }

    /** The day clock's ticks, from the server's clock manager. */
    @Override
    public long getDefaultClockTime() {
        return dimensionType().defaultClock().map(clock -> server.clockManager().getTotalTicks(clock)).orElse(0L);
    }

    @Override
    public boolean isClientSide() { return false; }

    @Override
    public LevelChunk getChunkAt(int chunkX, int chunkZ) {
        // Each chunk is built flat on its first request and then kept, unlike the game, which
        // loads or generates chunks through its chunk source; so hasChunk here is true only for
        // columns already requested.
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> generate(new ChunkPos(chunkX, chunkZ)));
    }

    /** Sends the block update to the integrated client. */
    @Override
    protected void onBlockChanged(net.minecraft.core.BlockPos pos, BlockState old, BlockState now) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // This stub updates the client level directly, and only where the client already holds
        // that chunk, instead of sending block update packets as the game does.
        if (mc != null && mc.level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) mc.level.blockUpdated(pos, now);
    }

    /** An entity joins the level; the integrated client gets its copy (same id, where it stands), players aside. */
    @Override
    public void addFreshEntity(net.minecraft.world.entity.Entity entity) {
        super.addFreshEntity(entity);
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || entity instanceof net.minecraft.world.entity.player.Player) return;
        @SuppressWarnings("unchecked")
        var type = (net.minecraft.world.entity.EntityType<net.minecraft.world.entity.Entity>) entity.getType();
        var copy = type.create(mc.level, net.minecraft.world.entity.EntitySpawnReason.LOAD);
        if (copy == null) return;
        copy.setId(entity.getId());
        copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        copy.setNoGravity(entity.isNoGravity());
        mc.level.addFreshEntity(copy);
    }

    /** An entity leaves the level, and the client's copy with it. */
    @Override
    public void removeEntity(net.minecraft.world.entity.Entity entity) {
        super.removeEntity(entity);
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || entity instanceof net.minecraft.world.entity.player.Player) return;
        var copy = mc.level.getEntity(entity.getId());
        if (copy != null && copy != entity) copy.discard();
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) { return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ)); }

    private LevelChunk generate(ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(pos, getMinSectionY(), getMaxSectionY());
        for (int y = FLOOR_BOTTOM; y <= FLOOR_TOP; y++) {
            BlockState floor = (y == FLOOR_TOP ? Blocks.GRASS_BLOCK : y >= FLOOR_TOP - 2 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) chunk.setBlockState(x, y, z, floor);
        }
        return chunk;
    }

    public List<ServerPlayer> players() { return server.getPlayers(); }
}
