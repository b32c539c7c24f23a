// Stand-in for the relative-movement flags of a teleport: the coordinates and angles given relative to the old ones.
package net.minecraft.world.entity;

public enum Relative { X, Y, Z, Y_ROT, X_ROT }
