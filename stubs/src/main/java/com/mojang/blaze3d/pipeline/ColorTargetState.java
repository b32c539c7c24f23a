// Stand-in for a pipeline's colour target: its blend (none = replace) and write mask.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public static final int WRITE_ALL = 0xF;
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), WRITE_ALL);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), WRITE_ALL);
    }
}
