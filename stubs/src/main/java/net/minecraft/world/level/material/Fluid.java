// Stand-in for the game's fluid type.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState;

    Fluid(int amount) { this.defaultState = new FluidState(this, amount); }

    public FluidState defaultFluidState() { return defaultState; }

    /**
     * The game's water also counts flowing water as the same.
     */
    public boolean isSame(Fluid other) { return other == this; }
}
