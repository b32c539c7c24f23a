// Stand-in for a pipeline's declared resources: uniforms (texel buffers with their texel format) and samplers by name.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.shaders.UniformType;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<Uniform> uniforms, List<String> samplers) {
    public record Uniform(String name, UniformType type, @Nullable GpuFormat texelFormat) {}

    public static Builder builder() { return new Builder(); }

    /** The samplers of all the layouts, in order. */
    public static List<String> flattenSamplers(List<BindGroupLayout> layouts) {
        var out = new ArrayList<String>();
        for (var layout : layouts) out.addAll(layout.samplers());
        return out;
    }

    /** The uniforms of all the layouts, in order. */
    public static List<Uniform> flattenUniforms(List<BindGroupLayout> layouts) {
        var out = new ArrayList<Uniform>();
        for (var layout : layouts) out.addAll(layout.uniforms());
        return out;
    }

    public static final class Builder {
        private final List<Uniform> uniforms = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new Uniform(name, type, null));
            return this;
        }

        public Builder withUniform(String name, UniformType type, GpuFormat texelFormat) {
            uniforms.add(new Uniform(name, type, texelFormat));
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public BindGroupLayout build() { return new BindGroupLayout(List.copyOf(uniforms), List.copyOf(samplers)); }
    }
}
