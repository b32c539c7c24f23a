// Stand-in for the game's render type: a name and a setup; nothing is drawn here.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public record RenderType(String name, RenderSetup setup) {
    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public RenderPipeline pipeline() { return setup.pipeline(); }
}
