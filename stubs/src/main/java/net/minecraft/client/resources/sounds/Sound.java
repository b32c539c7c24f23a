// Stand-in for the game's sound variant: one entry of a sound event in sounds.json (a file or another event).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public class Sound {
    private final Identifier location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(Identifier location, float volume, float pitch, int weight, Type type, boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    /** The name as written in sounds.json: a file under {@code sounds/} without {@code .ogg}, or an event id. */
    public Identifier getLocation() { return location; }

    /** The file this sound plays: {@code <namespace>:sounds/<path>.ogg}. */
    public Identifier getPath() { return location.withPath("sounds/" + location.getPath() + ".ogg"); }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public int getWeight() { return weight; }

    public Type getType() { return type; }

    public boolean shouldStream() { return stream; }

    public boolean shouldPreload() { return preload; }

    public int getAttenuationDistance() { return attenuationDistance; }

    @Override
    public String toString() { return "Sound[" + location + "]"; }

    public enum Type {
        /** A file: {@link #getPath()}. */
        FILE("file"),
        /** A reference to another sound event by its id. */
        SOUND_EVENT("event");

        private final String name;

        Type(String name) { this.name = name; }

        /** The type as written in sounds.json's {@code "type"}, or null for an unknown one. */
        @Nullable
        public static Type getByName(String name) {
            for (Type type : values()) if (type.name.equals(name)) return type;
            return null;
        }
    }
}
