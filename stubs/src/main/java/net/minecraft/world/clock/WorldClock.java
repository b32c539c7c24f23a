// Stand-in for a world clock (the overworld's day clock): a name; its ticks are kept by the server's clock manager.
package net.minecraft.world.clock;

public record WorldClock(String name) {
    public static final WorldClock OVERWORLD = new WorldClock("overworld");
}
