// Stand-in for the maker library's render helpers: the immediate buffer source handed to draw hooks.
package com.lowdragmc.lowdraglib2.client.utils;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class RenderUtils {
    private RenderUtils() {}

    @FunctionalInterface
    public interface ImmediateDraw {
        VertexConsumer getBuffer(RenderType type);
    }
}
