// Stand-in for the game's stairs: a half slab plus a raised half on the facing side.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.List;

public class StairBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing",
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST)) {};
    public static final Property<Half> HALF = Property.create("half", Half.class);

    /**
     * With no shape or waterlogged property, these stairs are always straight, while the game's
     * stairs also form inner and outer corners.
     */
    public StairBlock() { super(true, FACING, HALF); }

    @Override
    public BlockState defaultBlockState() { return super.defaultBlockState().setValue(HALF, Half.BOTTOM); }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean bottom = state.getValue(HALF) == Half.BOTTOM;
        double slab0 = bottom ? 0 : 0.5, step0 = bottom ? 0.5 : 0;
        Direction f = state.getValue(FACING);
        double x0 = f == Direction.EAST ? 0.5 : 0, x1 = f == Direction.WEST ? 0.5 : 1;
        double z0 = f == Direction.SOUTH ? 0.5 : 0, z1 = f == Direction.NORTH ? 0.5 : 1;
        return Shapes.or(Shapes.box(0, slab0, 0, 1, slab0 + 0.5, 1), Shapes.box(x0, step0, z0, x1, step0 + 0.5, z1));
    }
}
