// Stand-in for the game's test that runs a registered test function (BuiltInRegistries.TEST_FUNCTION).
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.function.Consumer;

/**
 * Runs the TEST_FUNCTION entry at its key's location with the helper, throwing when none is
 * registered.
 */
public class FunctionGameTestInstance extends GameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function, TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    @Override
    public void run(GameTestHelper helper) {
        BuiltInRegistries.TEST_FUNCTION.getOptional(function.location())
                .orElseThrow(() -> new IllegalStateException("Trying to access missing test function: " + function.location()))
                .accept(helper);
    }
}
