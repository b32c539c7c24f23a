// Stand-in for the game's fluid list: empty and water (source).
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid(0);
    public static final Fluid WATER = new Fluid(8);
}
