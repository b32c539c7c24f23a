// Stand-in for the game's state definition: every combination of a block's property values.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.*;

public final class StateDefinition<O, S> {
    private final List<S> states;

    private StateDefinition(List<S> states) { this.states = List.copyOf(states); }

    public List<S> getPossibleStates() { return states; }

    /**
     * The game's builder throws on a repeated property or one with under two values; this stub
     * accepts both, and a repeated property repeats states.
     */
    public static StateDefinition<Block, BlockState> build(Block block, List<Property<?>> properties) {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        List<BlockState> states = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) states.add(new BlockState(block, combo));
        for (BlockState state : states) state.siblings = states;
        return new StateDefinition<>(states);
    }
}
