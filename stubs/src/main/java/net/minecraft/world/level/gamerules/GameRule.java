// Stand-in for a game rule: its name and default value.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {}
