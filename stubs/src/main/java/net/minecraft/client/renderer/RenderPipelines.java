// Stand-in for the game's shared pipeline snippets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    private RenderPipelines() {}

    public static final RenderPipeline.Snippet LINES_SNIPPET = new RenderPipeline.Snippet(null);
}
