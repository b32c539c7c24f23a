// Stand-in for the game's ray-clip modes: which block shape and which fluids a ray sees.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    public enum Block {
        COLLIDER, OUTLINE, VISUAL;

        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return switch (this) {
                case COLLIDER -> state.getCollisionShape(level, pos, context);
                case OUTLINE -> state.getShape(level, pos, context);
                case VISUAL -> state.getVisualShape(level, pos, context);
            };
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
            };
        }
    }
}
