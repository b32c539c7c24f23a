package com.lowdragmc.photon.client.collision;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cached collision shape of one block state, as packed boxes relative to the block's origin.
 * Derived from {@code BlockState.getCollisionShape}.
 */
public final class BlockShape {

    /** Shared instances for the empty shape and the full cube. */
    public static final BlockShape EMPTY = new BlockShape(new double[0], false, false);
    public static final BlockShape FULL = new BlockShape(new double[]{0, 0, 0, 1, 1, 1}, false, false);

    public final double[] boxes;
    /** The state reports a large collision shape, or a box reaches outside the unit cell. */
    public final boolean large;
    /**
     * {@code Block.hasDynamicShape()} — the collision shape can differ per position, so it isn't cached;
     * the live shape is read with {@link #at}.
     */
    public final boolean dynamic;

    private BlockShape(double[] boxes, boolean large, boolean dynamic) {
        this.boxes = boxes;
        this.large = large;
        this.dynamic = dynamic;
    }

    public boolean isEmpty() {
        return boxes.length == 0 && !dynamic;
    }

    private static final ConcurrentHashMap<BlockState, BlockShape> BY_STATE = new ConcurrentHashMap<>();

    /** The collision shape of a block state, computed once and cached. */
    public static BlockShape of(BlockState state) {
        BlockShape cached = BY_STATE.get(state);
        return cached != null ? cached : BY_STATE.computeIfAbsent(state, BlockShape::compute);
    }

    private static BlockShape compute(BlockState state) {
        if (state.isAir()) return EMPTY;
        // Position-dependent collision: no boxes are stored, the shape is read per use.
        if (state.getBlock().hasDynamicShape()) return new BlockShape(new double[0], true, true);
        return of(state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO), state.hasLargeCollisionShape());
    }

    /** The live collision shape of a state at a concrete position, packed. */
    public static double[] at(BlockState state, BlockGetter level, BlockPos pos) {
        return pack(state.getCollisionShape(level, pos, CollisionContext.empty()));
    }

    /** Packs a shape's boxes as {@code minX,minY,minZ,maxX,maxY,maxZ}, six doubles per box. */
    static double[] pack(VoxelShape shape) {
        if (shape.isEmpty()) return new double[0];
        double[][] holder = {new double[24]};
        int[] n = {0};
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            int base = n[0]++ * 6;
            if (base + 6 > holder[0].length) holder[0] = Arrays.copyOf(holder[0], holder[0].length * 2);
            holder[0][base] = x0;
            holder[0][base + 1] = y0;
            holder[0][base + 2] = z0;
            holder[0][base + 3] = x1;
            holder[0][base + 4] = y1;
            holder[0][base + 5] = z1;
        });
        return Arrays.copyOf(holder[0], n[0] * 6);
    }

    /** Builds the cached shape — the shared full-block cube collapses to {@link #FULL}. */
    static BlockShape of(VoxelShape shape, boolean large) {
        if (shape.isEmpty()) return EMPTY;
        if (shape == Shapes.block()) return FULL;
        double[] boxes = pack(shape);
        // Large when any box pokes outside the unit cell.
        for (int i = 0; !large && i < boxes.length; i += 6) {
            large = boxes[i] < 0 || boxes[i + 1] < 0 || boxes[i + 2] < 0
                    || boxes[i + 3] > 1 || boxes[i + 4] > 1 || boxes[i + 5] > 1;
        }
        return new BlockShape(boxes, large, false);
    }

}
