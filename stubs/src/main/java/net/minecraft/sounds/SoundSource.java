// Stand-in for the game's sound categories, each under its own volume slider.
package net.minecraft.sounds;

public enum SoundSource { MASTER }
