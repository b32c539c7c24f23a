// Stand-in for the maker library's virtual scene level: a sparse map of placed blocks.
package com.lowdragmc.lowdraglib2.utils.virtuallevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class DummyWorld extends Level {
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();

    /** Every non-air position, packed with {@link BlockPos#asLong()}. */
    public LongSet getFilledBlocks() { return blocks.keySet(); }

    @Override
    public boolean isClientSide() { return true; }

    @Override
    public LevelChunk getChunkAt(int chunkX, int chunkZ) { return null; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = state.isAir() ? blocks.remove(pos.asLong()) : blocks.put(pos.asLong(), state);
        if (old == null) old = Blocks.AIR.defaultBlockState();
        if (old != state) onBlockChanged(pos.immutable(), old, state);
        return true;
    }
}
