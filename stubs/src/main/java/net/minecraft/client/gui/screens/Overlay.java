// Stand-in for the game's full-screen overlay shown over everything else.
package net.minecraft.client.gui.screens;

public abstract class Overlay {}
