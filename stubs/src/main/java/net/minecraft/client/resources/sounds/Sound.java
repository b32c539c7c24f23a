// Stand-in for the game's sound variant: one entry of a sound event in sounds.json (a file or another event).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public record Sound(Identifier location, int weight, Type type) {
    public enum Type { FILE, SOUND_EVENT }

    /** The name as written in sounds.json: a file under {@code sounds/} without {@code .ogg}, or an event id. */
    public Identifier getLocation() { return location; }

    /** The file this sound plays: {@code <namespace>:sounds/<path>.ogg}. */
    public Identifier getPath() { return location.withPath("sounds/" + location.getPath() + ".ogg"); }

    public int getWeight() { return weight; }

    public Type getType() { return type; }
}
