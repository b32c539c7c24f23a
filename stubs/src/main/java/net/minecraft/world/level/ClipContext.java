// Stand-in for the game's ray-clip modes: which block shape and which fluids a ray sees.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final net.minecraft.world.phys.Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = context;
    }

    public net.minecraft.world.phys.Vec3 getFrom() { return from; }

    public net.minecraft.world.phys.Vec3 getTo() { return to; }

    /** The block shape the ray sees at a position. */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block.get(state, level, pos, collisionContext); }

    /** The fluid shape the ray sees at a position (empty for fluids it does not pick). */
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        return fluid.canPick(state) ? state.getShape(level, pos) : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    /**
     * This enum has no FALLDAMAGE_RESETTING mode, which the game's enum has.
     */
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

    /**
     * This enum has no WATER mode, which in the game picks only water fluids.
     */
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
