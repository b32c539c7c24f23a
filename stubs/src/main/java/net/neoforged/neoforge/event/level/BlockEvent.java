// Stand-in for the loader's block events (game bus): a block changed and its neighbours were notified.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

import java.util.EnumSet;

public class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    /**
     * Unlike the loader's event, the state argument is dropped and there is no getState.
     */
    public BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public static class NeighborNotifyEvent extends BlockEvent {
        /**
         * The notified sides and redstone flag are ignored here; the loader's event exposes both.
         */
        public NeighborNotifyEvent(Level level, BlockPos pos, BlockState state, EnumSet<Direction> notifiedSides, boolean forceRedstoneUpdate) {
            super(level, pos, state);
        }
    }
}
