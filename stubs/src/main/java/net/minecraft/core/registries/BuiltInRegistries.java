// Stand-in for the game's built-in registries, filled by the stand-in blocks and entity types; the test
// functions, and here also the test environments and tests (in the game, registries of the server's data).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import java.util.function.Consumer;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = new Registry<>(Registries.TEST_FUNCTION);
    public static final Registry<TestEnvironmentDefinition<?>> TEST_ENVIRONMENT = new Registry<>(Registries.TEST_ENVIRONMENT);
    public static final Registry<GameTestInstance> TEST_INSTANCE = new Registry<>(Registries.TEST_INSTANCE);

    static {
        Blocks.bootstrap();
        EntityType.bootstrap();
    }
}
