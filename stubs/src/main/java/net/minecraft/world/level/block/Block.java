// Stand-in for the game's block: its states, collision shape and fluid; state ids are dense and global.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.List;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_ALL = 3;
    /**
     * Ids come from this counter in construction order, not from the game's state registry.
     */
    private static int states;

    private final StateDefinition<Block, BlockState> stateDefinition;
    private final boolean hasCollision;

    public Block(boolean hasCollision, Property<?>... properties) {
        this.hasCollision = hasCollision;
        this.stateDefinition = StateDefinition.build(this, List.of(properties));
        for (BlockState state : stateDefinition.getPossibleStates()) {
            state.id = states++;
        }
    }

    /**
     * A null state throws here, where the game's getId gives 0.
     */
    public static int getId(BlockState state) { return state.id; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState defaultBlockState() { return stateDefinition.getPossibleStates().getFirst(); }

    public boolean hasDynamicShape() { return false; }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? Shapes.block() : Shapes.empty();
    }

    /** The outline shape. */
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
}
