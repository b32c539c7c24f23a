// Stand-in for blocks with an outline but nothing to collide with: the torch (a stick on the floor) and a single snow
// layer (a two-pixel sheet, whose one layer collides with nothing).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class OutlineOnlyBlock extends Block {
    private final VoxelShape outline;

    public OutlineOnlyBlock(VoxelShape outline) {
        super(false);
        this.outline = outline;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outline;
    }
}
