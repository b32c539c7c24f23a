// Stand-in for the game's walls: a 1.5-high post (4 to 12) with arms towards connected sides.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBlock extends FenceBlock {
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // There is always a post here; the game's wall has an up property and low or tall sides.
        return CrossShapes.shape(state, 4 / 16.0, 12 / 16.0, 5 / 16.0, 11 / 16.0, 1.5);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return CrossShapes.shape(state, 4 / 16.0, 12 / 16.0, 5 / 16.0, 11 / 16.0, 1);
    }
}
