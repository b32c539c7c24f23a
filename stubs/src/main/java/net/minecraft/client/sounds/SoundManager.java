// Stand-in for the game's sound manager: keeps the playing instances and plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (!playing.contains(sound)) playing.add(sound);
    }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    public List<SoundInstance> getPlaying() { return List.copyOf(playing); }

    /** One client tick: sounds that asked to stop are dropped. */
    public void tick() { playing.removeIf(SoundInstance::isStopped); }
}
