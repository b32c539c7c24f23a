// Stand-in for the game's sound event as loaded: its variants from every pack, each with a weight.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class WeighedSoundEvents {
    private final Identifier location;
    private final List<Sound> sounds;
    @Nullable
    private final String subtitle;

    public WeighedSoundEvents(Identifier location, List<Sound> sounds, @Nullable String subtitle) {
        this.location = location;
        this.sounds = List.copyOf(sounds);
        this.subtitle = subtitle;
    }

    public Identifier getLocation() { return location; }

    public List<Sound> getSounds() { return sounds; }

    @Nullable
    public String getSubtitle() { return subtitle; }

    /** The sum of the variants' weights. */
    public int getWeight() {
        int total = 0;
        for (Sound sound : sounds) total += sound.getWeight();
        return total;
    }

    /**
     * One variant, each with a chance of its weight over the total; null when there is none. An
     * {@link Sound.Type#SOUND_EVENT} variant is returned as it is, not followed.
     */
    @Nullable
    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (total <= 0) return null;
        int pick = random.nextInt(total);
        for (Sound sound : sounds) {
            pick -= sound.getWeight();
            if (pick < 0) return sound;
        }
        return null;
    }

    @Override
    public String toString() { return "WeighedSoundEvents[" + location + ", " + sounds.size() + " sounds]"; }
}
