// Stand-in for the game's frame-rate limit while the window is inactive (an option's values).
package net.minecraft.client;

public enum InactivityFpsLimit { MINIMIZED, AFK }
