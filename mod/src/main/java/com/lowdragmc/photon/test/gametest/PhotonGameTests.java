package com.lowdragmc.photon.test.gametest;

import com.lowdragmc.photon.Photon;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

import java.util.function.Consumer;

/**
 * The mod's game tests: test functions by name (ids in the mod's namespace), a test over each, and the
 * registration the loader fires ({@code /test runall} runs them).
 */
public final class PhotonGameTests {
    private PhotonGameTests() {
    }

    /** Registers a test function under {@code photon:<name>}. */
    public static void registerFunction(String name, Consumer<GameTestHelper> body) {
        BuiltInRegistries.TEST_FUNCTION.register(Photon.id(name), body);
    }

    /** Registers the test {@code photon:<name>} that runs the function of that name. */
    public static void registerFunctionTest(RegisterGameTestsEvent event, String name, TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        event.registerTest(Photon.id(name), new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, Photon.id(name)), data));
    }

    /** Required, 100 ticks to end, no setup ticks. */
    public static TestData<Holder<TestEnvironmentDefinition<?>>> defaultTestData(Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(environment, 100, 0, true);
    }

    /** The mod bus subscriber: the mod's tests, in an environment that sets nothing up. */
    public static void registerTests(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(Photon.id("default"));
        BlendStageGameTest.registerFunctions();
        BlendStageGameTest.register(event, environment);
    }
}
