/*
 * Plays a single sound for a timeline at a fixed world position, at the volume and pitch given
 * when it is built. The sound engine calls resolve first, which picks one concrete sound from the
 * weighted event set, and later reads it back through getSound. The instance never stops itself,
 * because tick does nothing and the sound does not loop. It ends only when its sound finishes or
 * when stop raises the flag that isStopped reports.
 */
package com.lowdragmc.photon.client.fx.timeline;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import org.jetbrains.annotations.Nullable;

/**
 * A sound started by an audio clip, playing until its clip ends or the timeline stops.
 */
public class TimelineSoundInstance implements TickableSoundInstance {
    private final Identifier sound;
    private final float volume, pitch;
    private final double x, y, z;
    /**
     * Stays false until stop is called and never goes back to false, so a stopped instance cannot
     * be replayed.
     */
    private boolean stopRequested;
    @Nullable
    private Sound picked;

    public TimelineSoundInstance(Identifier sound, float volume, float pitch, double x, double y, double z) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Identifier getLocation() { return sound; }

    @Override
    @Nullable
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(sound);
        // A fresh RandomSource is used on each resolve, so every resolve may pick a different
        // variant of a weighted event.
        picked = events == null ? null : events.getSound(RandomSource.create());
        return events;
    }

    @Override
    @Nullable
    public Sound getSound() { return picked; }

    @Override
    public SoundSource getSource() { return SoundSource.MASTER; }

    @Override
    public boolean isLooping() { return false; }

    /**
     * The position is absolute in the world rather than relative to the listener, so it fades
     * linearly with distance.
     */
    @Override
    public boolean isRelative() { return false; }

    @Override
    public int getDelay() { return 0; }

    @Override
    public float getVolume() { return volume; }

    @Override
    public float getPitch() { return pitch; }

    @Override
    public double getX() { return x; }

    @Override
    public double getY() { return y; }

    @Override
    public double getZ() { return z; }

    @Override
    public Attenuation getAttenuation() { return Attenuation.LINEAR; }

    @Override
    public boolean isStopped() { return stopRequested; }

    @Override
    public void tick() {}

    /** Asks the sound engine to stop this sound. */
    public void stop() { stopRequested = true; }
}
