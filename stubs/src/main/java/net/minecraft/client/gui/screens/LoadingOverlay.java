// Stand-in for the game's loading screen, up while the resource packs reload.
package net.minecraft.client.gui.screens;

public class LoadingOverlay extends Overlay {}
