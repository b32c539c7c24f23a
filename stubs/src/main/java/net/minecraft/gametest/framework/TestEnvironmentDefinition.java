// Stand-in for the game's test environment: what a test sets up in the level before it runs and takes
// down after. Only AllOf is here (the game's "minecraft:default" is AllOf of nothing).
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

import java.util.ArrayList;
import java.util.List;

public interface TestEnvironmentDefinition<SavedDataType> {
    SavedDataType setup(ServerLevel level);

    default void teardown(ServerLevel level, SavedDataType saved) {}

    /** Every definition set up in order, taken down in reverse. */
    record AllOf(List<TestEnvironmentDefinition<?>> definitions) implements TestEnvironmentDefinition<List<Object>> {
        @Override
        public List<Object> setup(ServerLevel level) {
            List<Object> saved = new ArrayList<>();
            for (TestEnvironmentDefinition<?> definition : definitions) saved.add(definition.setup(level));
            return saved;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void teardown(ServerLevel level, List<Object> saved) {
            for (int i = saved.size() - 1; i >= 0; i--)
                ((TestEnvironmentDefinition<Object>) definitions.get(i)).teardown(level, saved.get(i));
        }
    }
}
