// Stand-in for the renderer's GL backend: its pipeline and shader caches. A shader "compiles" when its source
// exists and has a main function: the game's own (minecraft namespace) always do, others must be in the packs at
// assets/<namespace>/shaders/<path>.vsh or .fsh (the topmost pack's source is the one compiled).
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.GpuDeviceBackend;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GlDevice implements GpuDeviceBackend {
    private final Map<RenderPipeline, GlRenderPipeline> pipelineCache = new HashMap<>();
    private final Map<ShaderCompilationKey, GlShaderModule> shaderCache = new HashMap<>();

    @Override
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return pipelineCache.computeIfAbsent(pipeline, p -> {
            GlShaderModule vertex = shader(p.getVertexShader(), ShaderType.VERTEX, p.getShaderDefines());
            GlShaderModule fragment = shader(p.getFragmentShader(), ShaderType.FRAGMENT, p.getShaderDefines());
            boolean valid = vertex != GlShaderModule.INVALID_SHADER && fragment != GlShaderModule.INVALID_SHADER;
            return new GlRenderPipeline(p, valid ? new GlProgram(p.getLocation().toString()) : null);
        });
    }

    @Override
    public void clearPipelineCache() {
        pipelineCache.clear();
        shaderCache.clear();
    }

    private GlShaderModule shader(@Nullable Identifier id, ShaderType type, ShaderDefines defines) {
        if (id == null) return GlShaderModule.INVALID_SHADER;
        return shaderCache.computeIfAbsent(new ShaderCompilationKey(id, type, defines), key -> {
            if (id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) return new GlShaderModule(id, type);
            // before the game has read its packs, only its own shaders exist
            if (Minecraft.getInstance() == null) return GlShaderModule.INVALID_SHADER;
            var source = Identifier.fromNamespaceAndPath(id.getNamespace(), "shaders/" + id.getPath() + (type == ShaderType.VERTEX ? ".vsh" : ".fsh"));
            return Minecraft.getInstance().getResourceManager().getResource(source).filter(GlDevice::hasMain).isPresent() ? new GlShaderModule(id, type) : GlShaderModule.INVALID_SHADER;
        });
    }

    private static boolean hasMain(Resource resource) {
        try (var in = resource.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("void main(");
        } catch (IOException e) {
            return false;
        }
    }

    record ShaderCompilationKey(Identifier id, ShaderType type, ShaderDefines defines) {}
}
