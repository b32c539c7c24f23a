// Stand-in for the game's world clock (the day's clock a dimension runs on): a named clock.
package net.minecraft.world.clock;

public record WorldClock(String name) {
    public static final WorldClock OVERWORLD = new WorldClock("overworld");
}
