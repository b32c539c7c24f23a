// Stand-in for the game's dimension type: only the clock its days run on.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

import java.util.Optional;

public record DimensionType(Optional<Holder<WorldClock>> defaultClock) {
    public static final DimensionType OVERWORLD = new DimensionType(Optional.of(Holder.direct(WorldClock.OVERWORLD)));
}
