// Stand-in for the game's camera: where the view is and how it is turned (at the player's eyes, looking along +z).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 position() { return position; }

    public Quaternionf rotation() { return rotation; }

    public void setPosition(Vec3 position) { this.position = position; }
}
