// Stand-in for the loader's game test registration event (mod bus), fired by the launcher at start: mods
// register test environments and tests; /test runall runs the registered tests.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.List;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    /** An environment that sets up all the definitions (none: nothing). */
    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier name, TestEnvironmentDefinition<?>... definitions) {
        TestEnvironmentDefinition<?> environment = BuiltInRegistries.TEST_ENVIRONMENT.register(name, new TestEnvironmentDefinition.AllOf(List.of(definitions)));
        return Holder.direct(environment);
    }

    public void registerTest(Identifier name, GameTestInstance test) {
        BuiltInRegistries.TEST_INSTANCE.register(name, test);
    }
}
