// Stand-in for the renderer's pipeline description: built from snippets, compiled by the stand-in device (which
// only checks that its shaders exist).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.platform.PolygonMode;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class RenderPipeline {
    private final Identifier location;
    @Nullable
    private final Identifier vertexShader, fragmentShader;
    private final ShaderDefines shaderDefines;
    private final DepthStencilState depthStencilState;
    private final ColorTargetState colorTargetState;
    private final boolean cull;
    private final PolygonMode polygonMode;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;
    private final List<BindGroupLayout> bindGroupLayouts;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.shaderDefines = b.defines.build();
        this.depthStencilState = b.depthStencilState;
        this.colorTargetState = b.colorTargetState;
        this.cull = b.cull;
        this.polygonMode = b.polygonMode;
        this.vertexFormat = b.vertexFormat;
        this.topology = b.topology;
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            if (snippet.vertexShader() != null) builder.vertexShader = snippet.vertexShader();
            if (snippet.fragmentShader() != null) builder.fragmentShader = snippet.fragmentShader();
            if (snippet.depthStencilState() != null) builder.depthStencilState = snippet.depthStencilState();
            if (snippet.vertexFormat() != null) {
                builder.vertexFormat = snippet.vertexFormat();
                builder.topology = snippet.topology();
            }
            builder.bindGroupLayouts.addAll(snippet.bindGroupLayouts());
        }
        return builder;
    }

    public Identifier getLocation() { return location; }

    @Nullable
    public Identifier getVertexShader() { return vertexShader; }

    @Nullable
    public Identifier getFragmentShader() { return fragmentShader; }

    public ShaderDefines getShaderDefines() { return shaderDefines; }

    public DepthStencilState getDepthStencilState() { return depthStencilState; }

    public ColorTargetState getColorTargetState() { return colorTargetState; }

    public boolean isCull() { return cull; }

    public PolygonMode getPolygonMode() { return polygonMode; }

    public VertexFormat getVertexFormat() { return vertexFormat; }

    public PrimitiveTopology getPrimitiveTopology() { return topology; }

    public List<BindGroupLayout> getBindGroupLayouts() { return bindGroupLayouts; }

    @Override
    public String toString() { return "RenderPipeline[" + location + "]"; }

    /** A reusable part of a pipeline description; null parts leave the builder's as they are. */
    public record Snippet(@Nullable Identifier vertexShader, @Nullable Identifier fragmentShader, @Nullable DepthStencilState depthStencilState,
                          @Nullable VertexFormat vertexFormat, @Nullable PrimitiveTopology topology, List<BindGroupLayout> bindGroupLayouts) {
        public Snippet(@Nullable DepthStencilState depthStencilState) {
            this(null, null, depthStencilState, null, null, List.of());
        }
    }

    public static final class Builder {
        private Identifier location;
        @Nullable
        private Identifier vertexShader, fragmentShader;
        private final ShaderDefines.Builder defines = ShaderDefines.builder();
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private boolean cull = true;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.QUADS;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String flag) {
            defines.define(flag);
            return this;
        }

        public Builder withShaderDefine(String key, float value) {
            defines.define(key, value);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withPolygonMode(PolygonMode mode) {
            this.polygonMode = mode;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, PrimitiveTopology topology) {
            this.vertexFormat = format;
            this.topology = topology;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("A pipeline needs a location");
            return new RenderPipeline(this);
        }
    }
}
