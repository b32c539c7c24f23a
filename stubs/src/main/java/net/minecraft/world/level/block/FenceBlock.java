// Stand-in for the game's fence: a 1.5-high post with arms towards connected sides.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends Block {
    public static final Property<Boolean> NORTH = Property.bool("north"), EAST = Property.bool("east"),
            SOUTH = Property.bool("south"), WEST = Property.bool("west");
    private static final double LO = 6 / 16.0, HI = 10 / 16.0;

    /**
     * Sides are only what is set: with no updateShape here, neighbours never connect them, and the
     * game's waterlogged property is missing.
     */
    public FenceBlock() { super(true, NORTH, EAST, SOUTH, WEST); }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, 1.5);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, 1);
    }

    private static VoxelShape shape(BlockState state, double h) {
        VoxelShape shape = Shapes.box(LO, 0, LO, HI, h, HI);
        if (state.getValue(NORTH)) shape = Shapes.or(shape, Shapes.box(LO, 0, 0, HI, h, LO));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, Shapes.box(LO, 0, HI, HI, h, 1));
        if (state.getValue(WEST)) shape = Shapes.or(shape, Shapes.box(0, 0, LO, LO, h, HI));
        if (state.getValue(EAST)) shape = Shapes.or(shape, Shapes.box(HI, 0, LO, 1, h, HI));
        return shape;
    }
}
