// Stand-in for the game's entity types: a size, a factory-free id holder.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", 0.6F, 1.8F);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND =
            register("armor_stand", 0.5F, 1.975F, net.minecraft.world.entity.decoration.ArmorStand::new);

    private final float width, height;
    @org.jetbrains.annotations.Nullable
    private final java.util.function.BiFunction<EntityType<T>, net.minecraft.world.level.Level, T> factory;

    private EntityType(float width, float height, @org.jetbrains.annotations.Nullable java.util.function.BiFunction<EntityType<T>, net.minecraft.world.level.Level, T> factory) {
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
        return register(name, width, height, null);
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height,
                                                             @org.jetbrains.annotations.Nullable java.util.function.BiFunction<EntityType<T>, net.minecraft.world.level.Level, T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), new EntityType<>(width, height, factory));
    }

    /** A new entity of this type in the level (not yet added to it), or null for a type that cannot be made so. */
    @org.jetbrains.annotations.Nullable
    public T create(net.minecraft.world.level.Level level, EntitySpawnReason reason) {
        // Ignores the reason and any feature flags; the game's create also gives null when the
        // level's enabled features leave the type out.
        return factory == null ? null : factory.apply(this, level);
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    /** Runs the static registration. */
    public static void bootstrap() {}

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
}
