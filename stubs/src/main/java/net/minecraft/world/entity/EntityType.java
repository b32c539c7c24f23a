// Stand-in for the game's entity types: a size, a factory-free id holder.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", 0.6F, 1.8F);
    public static final EntityType<Entity> ARMOR_STAND = register("armor_stand", 0.5F, 1.975F);

    private final float width, height;

    private EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), new EntityType<>(width, height));
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    /** Runs the static registration. */
    public static void bootstrap() {}

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
}
