// Stand-in for the game's registry keys.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

import java.util.function.Consumer;

/**
 * Keys naming each registry by an id in the default namespace; BuiltInRegistries builds its
 * registries from them.
 */
public final class Registries {
    private Registries() {}

    public static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("block"));
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("entity_type"));
    public static final ResourceKey<Registry<Consumer<GameTestHelper>>> TEST_FUNCTION = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("test_function"));
    public static final ResourceKey<Registry<TestEnvironmentDefinition<?>>> TEST_ENVIRONMENT = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("test_environment"));
    public static final ResourceKey<Registry<GameTestInstance>> TEST_INSTANCE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("test_instance"));
}
