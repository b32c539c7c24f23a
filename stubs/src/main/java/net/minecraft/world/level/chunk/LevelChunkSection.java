// Stand-in for the game's 16x16x16 chunk section.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    /**
     * Counts only non-air; the game's section also counts ticking blocks and fluids.
     */
    private int nonAir;

    public boolean hasOnlyAir() { return nonAir == 0; }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[y << 8 | z << 4 | x];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = y << 8 | z << 4 | x;
        BlockState old = getBlockState(x, y, z);
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        states[i] = state.isAir() ? null : state;
        return old;
    }
}
