package com.lowdragmc.photon.client.fx.timeline;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

/**
 * A sound started by an audio clip, playing until its clip ends or the timeline stops.
 */
public class TimelineSoundInstance implements SoundInstance {
    private final Identifier sound;
    private final float volume, pitch;
    private final double x, y, z;
    private boolean stopRequested;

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
    public boolean isStopped() { return stopRequested; }

    /** Asks the sound engine to stop this sound. */
    public void stop() { stopRequested = true; }
}
