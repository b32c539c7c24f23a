// Stand-in for the renderer's pipeline description: built from snippets, compiled by nothing here.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public final class RenderPipeline {
    private final Identifier location;
    private final DepthStencilState depthStencilState;

    private RenderPipeline(Identifier location, DepthStencilState depthStencilState) {
        this.location = location;
        this.depthStencilState = depthStencilState;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) if (snippet.depthStencilState() != null) builder.depthStencilState = snippet.depthStencilState();
        return builder;
    }

    public Identifier getLocation() { return location; }

    public DepthStencilState getDepthStencilState() { return depthStencilState; }

    @Override
    public String toString() { return "RenderPipeline[" + location + "]"; }

    /** A reusable part of a pipeline description. */
    public record Snippet(@Nullable DepthStencilState depthStencilState) {}

    public static final class Builder {
        private Identifier location;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("A pipeline needs a location");
            return new RenderPipeline(location, depthStencilState);
        }
    }
}
