// Stand-in for the game's level: chunk columns of block states, entities and game time.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class Level implements BlockGetter {
    public static final int MIN_SECTION_Y = -4, MAX_SECTION_Y = 19;
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    public int getMinSectionY() { return MIN_SECTION_Y; }

    public int getMaxSectionY() { return MAX_SECTION_Y; }

    public int getMinY() { return getMinSectionY() << 4; }

    public int getMaxY() { return (getMaxSectionY() << 4) + 15; }

    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    public abstract boolean isClientSide();

    /** The loaded chunk column, or null. */
    @Nullable
    public abstract LevelChunk getChunkAt(int chunkX, int chunkZ);

    /** Whether the chunk column is loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) { return getChunkAt(chunkX, chunkZ) != null; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, where the game gives void air.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The flags are ignored, so no neighbour or client updates follow. True comes back even when
     * the state is unchanged, where the game's setBlock gives false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk chunk = getChunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return false;
        BlockState old = chunk.setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old != state) onBlockChanged(pos.immutable(), old, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Called after a block changed. */
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {}

    public long getGameTime() { return gameTime; }

    public void tickTime() { gameTime++; }

    /** The time of the dimension's default clock (the day); the client's copy is sent by the server each tick. */
    protected long defaultClockTime;

    public long getDefaultClockTime() { return defaultClockTime; }

    public void setDefaultClockTime(long time) { defaultClockTime = time; }

    /** Adds an entity, at rest where it stands. */
    public void addFreshEntity(Entity entity) {
        entity.setOldPos();
        entities.add(entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities() { return entities; }

    @Nullable
    public Entity getEntity(java.util.UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        return out;
    }

    /** Whether the box is clear of the blocks' collision shapes (and, but for the given one, of solid entities; none are here). */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Only blocks are checked here, from one layer below so that taller shapes such as fences
        // reach up, and with an empty collision context. The game also checks entities and, for a
        // given entity, the world border.
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY) - 1, z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.floor(box.maxX), y1 = (int) Math.floor(box.maxY), z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    var pos = new BlockPos(x, y, z);
                    var shape = getBlockState(pos).getCollisionShape(this, pos, net.minecraft.world.phys.shapes.CollisionContext.empty());
                    for (AABB part : shape.toAabbs()) if (part.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }
}
