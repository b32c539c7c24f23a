// Stand-in for the game's render-type setup: the pipeline a render type draws with, and its textures by sampler name, each with the sampler it is bound with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public record RenderSetup(RenderPipeline pipeline, Map<String, TextureBinding> textures) {
    public record TextureBinding(Identifier location, Supplier<GpuSampler> sampler) {}

    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();

        Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder withTexture(String name, Identifier texture) {
            return withTexture(name, texture, () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        }

        public Builder withTexture(String name, Identifier texture, Supplier<GpuSampler> sampler) {
            textures.put(name, new TextureBinding(texture, sampler));
            return this;
        }

        public RenderSetup createRenderSetup() { return new RenderSetup(pipeline, Map.copyOf(textures)); }
    }
}
