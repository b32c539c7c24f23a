// Stand-in for the game's sound event as loaded: its variants from every pack, each with a weight.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public record WeighedSoundEvents(List<Sound> sounds) {
    /**
     * One variant, each with a chance of its weight over the total; null when there is none. A
     * {@link Sound.Type#SOUND_EVENT} variant is returned as it is, not followed.
     */
    @Nullable
    public Sound getSound(RandomSource random) {
        int total = sounds.stream().mapToInt(Sound::getWeight).sum();
        if (total <= 0) return null;
        int pick = random.nextInt(total);
        for (Sound sound : sounds) {
            pick -= sound.getWeight();
            if (pick < 0) return sound;
        }
        return null;
    }
}
