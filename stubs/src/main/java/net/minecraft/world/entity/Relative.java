// Stand-in for the game's relative teleport flags: which coordinates and angles of a teleport are relative.
package net.minecraft.world.entity;

public enum Relative { X, Y, Z, Y_ROT, X_ROT }
