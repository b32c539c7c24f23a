// Stand-in for the game's chunk column: its sections from the level's lowest to highest section.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final ChunkPos pos;
    private final int minSection;
    private final LevelChunkSection[] sections;

    public LevelChunk(ChunkPos pos, int minSection, int maxSection) {
        this.pos = pos;
        this.minSection = minSection;
        this.sections = new LevelChunkSection[maxSection - minSection + 1];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - minSection; }

    public LevelChunkSection[] getSections() { return sections; }

    public BlockState getBlockState(int x, int y, int z) {
        int i = getSectionIndexFromSectionY(y >> 4);
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(x & 15, y & 15, z & 15);
    }

    /**
     * Returns the old state even when unchanged, where the game returns null, and updates no
     * heightmaps or block entities.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = getSectionIndexFromSectionY(y >> 4);
        if (i < 0 || i >= sections.length) return state;
        return sections[i].setBlockState(x & 15, y & 15, z & 15, state);
    }
}
