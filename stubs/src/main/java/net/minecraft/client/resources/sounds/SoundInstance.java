// Stand-in for the game's playing-sound description.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.jetbrains.annotations.Nullable;

public interface SoundInstance {
    Identifier getLocation();

    /** Looks the sound event up and picks the variant {@link #getSound()} then gives; null when the event is unknown. */
    @Nullable
    WeighedSoundEvents resolve(SoundManager manager);

    @Nullable
    Sound getSound();

    SoundSource getSource();

    boolean isLooping();

    boolean isRelative();

    int getDelay();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();

    enum Attenuation { NONE, LINEAR }
}
