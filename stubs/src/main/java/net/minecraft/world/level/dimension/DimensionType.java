// Stand-in for a dimension type: the overworld's, with its default (day) clock.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

import java.util.Optional;

public record DimensionType(Optional<Holder<WorldClock>> defaultClock) {
    public static final DimensionType OVERWORLD = new DimensionType(Optional.of(Holder.direct(WorldClock.OVERWORLD)));
}
