// Stand-in for the game's playing-sound description.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getLocation();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    /** A sound that asks to stop is dropped on the next sound tick. */
    default boolean isStopped() { return false; }
}
