// Stand-in for the game's sound that is ticked while it plays and can ask to stop.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    /** A sound that asks to stop is dropped on the next sound tick. */
    boolean isStopped();

    void tick();
}
