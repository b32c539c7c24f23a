// Stand-in helper for the shapes of posts with arms (fences, walls, panes): a post and an arm towards each connected side.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class CrossShapes {
    private CrossShapes() {}

    static VoxelShape shape(BlockState state, double postLo, double postHi, double armLo, double armHi, double h) {
        VoxelShape shape = Shapes.box(postLo, 0, postLo, postHi, h, postHi);
        if (state.getValue(FenceBlock.NORTH)) shape = Shapes.or(shape, Shapes.box(armLo, 0, 0, armHi, h, postLo));
        if (state.getValue(FenceBlock.SOUTH)) shape = Shapes.or(shape, Shapes.box(armLo, 0, postHi, armHi, h, 1));
        if (state.getValue(FenceBlock.WEST)) shape = Shapes.or(shape, Shapes.box(0, 0, armLo, postLo, h, armHi));
        if (state.getValue(FenceBlock.EAST)) shape = Shapes.or(shape, Shapes.box(postHi, 0, armLo, 1, h, armHi));
        return shape;
    }
}
