// Stand-in for a compiled GL shader; INVALID_SHADER is the shared sentinel for one that failed.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.shaders.ShaderType;
import net.minecraft.resources.Identifier;

public class GlShaderModule implements AutoCloseable {
    public static final GlShaderModule INVALID_SHADER = new GlShaderModule(Identifier.withDefaultNamespace("invalid"), ShaderType.VERTEX);

    private final Identifier id;
    private final ShaderType type;

    public GlShaderModule(Identifier id, ShaderType type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public void close() {}

    @Override
    public String toString() { return "GlShaderModule[" + id + " " + type + "]"; }
}
