/*
 * Snapshots a 16×16×16 block section into a deduplicated palette of block states, a shape array
 * aligned with it, and per-cell palette indices, so later collision lookups read plain arrays
 * instead of the level. build scans every cell, assigns palette indices in first-seen order,
 * compiles one shape per unique state, then computes boxes for each cell whose shape is dynamic.
 * Sections that hold only air, or that have neither a non-empty shape nor a fluid, collapse to the
 * shared EMPTY instance. Sections with a single state drop the cell array.
 */
package com.lowdragmc.photon.client.collision;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * One 4096-cell section snapshot: a palette of block states plus per-cell indices.
 * {@link #shapes} is index-aligned with {@link #palette} (compiled once per unique state).
 * {@link #anyLarge} flags sections with large shapes, {@link #anyFluid} sections
 * containing fluids.
 */
final class SectionSnapshot {
    /**
     * Shared result for sections with nothing to collide with; its palette and shapes are
     * zero-length and it has neither cells nor dynamic boxes.
     */
    static final SectionSnapshot EMPTY = new SectionSnapshot(
            new BlockState[0], new BlockShape[0], null, null, false, false);

    final BlockState[] palette;
    final BlockShape[] shapes;
    /** Null for uniform sections (every cell is palette 0). */
    @Nullable
    final short[] cells;
    /** Per-cell boxes for dynamic shapes only, keyed by cell index. */
    @Nullable
    private final Int2ObjectOpenHashMap<double[]> dynamicBoxes;
    final boolean anyLarge;
    final boolean anyFluid;
    /** Stamp of the last use. */
    volatile long lastUse;

    private SectionSnapshot(
            BlockState[] palette,
            BlockShape[] shapes,
            @Nullable short[] cells,
            @Nullable Int2ObjectOpenHashMap<double[]> dynamicBoxes,
            boolean anyLarge,
            boolean anyFluid) {
        this.palette = palette;
        this.shapes = shapes;
        this.cells = cells;
        this.dynamicBoxes = dynamicBoxes;
        this.anyLarge = anyLarge;
        this.anyFluid = anyFluid;
    }

    static int cell(int x, int y, int z) {
        // Packs local coordinates into 0..4095, with y in bits 8–11, z in bits 4–7 and x in bits
        // 0–3. Masking wraps world coordinates into the section, e.g. (17, 2, -1) gives 2<<8 |
        // 15<<4 | 1 = 753.
        return (y & 0xF) << 8 | (z & 0xF) << 4 | (x & 0xF);
    }

    /** Palette index of a cell — 0 for uniform sections (no array needed). */
    int paletteIndex(int cell) {
        return cells == null ? 0 : cells[cell];
    }

    double[] dynamicBoxes(int cell) {
        // Returns the shared empty box array when the section has no dynamic shapes or this cell
        // has none.
        if (dynamicBoxes == null) return BlockShape.EMPTY.boxes;
        double[] boxes = dynamicBoxes.get(cell);
        return boxes == null ? BlockShape.EMPTY.boxes : boxes;
    }

    /**
     * Snapshots a section. {@code section} may be null, in which case the states are read
     * from {@code level}.
     */
    static SectionSnapshot build(
            BlockGetter level,
            int sectionX,
            int sectionY,
            int sectionZ,
            @Nullable LevelChunkSection section) {
        // Exits early only when a live section reports all air; with a null section every cell is
        // read from the level.
        if (section != null && section.hasOnlyAir()) return EMPTY;
        Reference2IntOpenHashMap<BlockState> index = new Reference2IntOpenHashMap<>();
        // A default of -1 marks states not yet seen, since real palette indices start at 0.
        index.defaultReturnValue(-1);
        ArrayList<BlockState> states = new ArrayList<>();
        short[] cells = new short[4096];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = sectionX << 4;
        int baseY = sectionY << 4;
        int baseZ = sectionZ << 4;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state =
                            section != null ? section.getBlockState(x, y, z) : level.getBlockState(pos.set(baseX + x, baseY + y, baseZ + z));
                    int paletteIndex = index.getInt(state);
                    if (paletteIndex < 0) {
                        paletteIndex = states.size();
                        states.add(state);
                        index.put(state, paletteIndex);
                    }
                    // Same layout as cell(); the cast is lossless because a section holds at most
                    // 4096 distinct states.
                    cells[y << 8 | z << 4 | x] = (short) paletteIndex;
                }
            }
        }
        BlockState[] palette = states.toArray(new BlockState[0]);
        BlockShape[] shapes = new BlockShape[palette.length];
        boolean anyLarge = false;
        boolean anyFluid = false;
        boolean anySolid = false;
        boolean anyDynamic = false;
        for (int i = 0; i < palette.length; i++) {
            shapes[i] = BlockShape.of(palette[i]);
            anyLarge |= shapes[i].large;
            anySolid |= !shapes[i].isEmpty();
            anyDynamic |= shapes[i].dynamic;
            anyFluid |= !palette[i].getFluidState().isEmpty();
        }
        // Sections with no shape and no fluid become EMPTY even if they hold non-air states.
        if (!anySolid && !anyFluid) return EMPTY;
        Int2ObjectOpenHashMap<double[]> dynamicBoxes = null;
        if (anyDynamic) {
            dynamicBoxes = new Int2ObjectOpenHashMap<>();
            for (int cell = 0; cell < 4096; cell++) {
                int paletteIndex = cells[cell];
                if (shapes[paletteIndex].dynamic) {
                    // Decodes the cell index back into a world position, the inverse of the
                    // packing above.
                    pos.set(baseX + (cell & 15), baseY + (cell >> 8), baseZ + ((cell >> 4) & 15));
                    dynamicBoxes.put(cell, BlockShape.at(palette[paletteIndex], level, pos));
                }
            }
        }
        // With one palette entry every cell holds index 0, so the cell array is dropped and
        // paletteIndex answers 0.
        return new SectionSnapshot(
                palette, shapes, palette.length == 1 ? null : cells, dynamicBoxes, anyLarge, anyFluid);
    }
}
