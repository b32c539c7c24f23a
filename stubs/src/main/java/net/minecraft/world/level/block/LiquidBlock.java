// Stand-in for the game's liquid block: no collision, holds a source fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid) {
        super(false);
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }
}
