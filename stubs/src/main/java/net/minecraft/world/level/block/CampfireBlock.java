// Stand-in for the game's campfire: a low pile of logs (7 pixels high), lit or not.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CampfireBlock extends Block {
    public static final Property<Boolean> LIT = Property.bool("lit");

    /**
     * Only lit exists here; the game's campfire also has facing, signal-fire and waterlogged
     * properties.
     */
    public CampfireBlock() { super(true, LIT); }

    @Override
    public BlockState defaultBlockState() { return super.defaultBlockState().setValue(LIT, true); }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.box(0, 0, 0, 1, 7 / 16.0, 1);
    }
}
