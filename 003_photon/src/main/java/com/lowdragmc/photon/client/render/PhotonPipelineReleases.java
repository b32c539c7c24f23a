package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.core.mixins.accessor.DeviceCachesAccessor;
import com.lowdragmc.photon.core.mixins.accessor.GpuDeviceAccessor;
import com.lowdragmc.photon.core.mixins.accessor.ShaderKeyAccessor;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.opengl.GlShaderModule;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.Destroyable;
import com.mojang.blaze3d.vulkan.glsl.IntermediaryShaderModule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Safely tears down one compiled pipeline.
 * <p>
 * A compiled pipeline (its backend handle plus the shader objects it links) is destroyed only after a grace period of
 * {@value FRAMES} frames, so that work still in flight may keep using it.
 * <p>
 * Everything is touched on the render thread only.
 */
final class PhotonPipelineReleases {

    private static final int FRAMES = 3;

    /** A torn-down pipeline whose destruction is waiting out the in-flight frames. */
    private record Pending(CompiledRenderPipeline compiled, List<Object> shaders, long frame) {}

    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    private static long frame;

    private PhotonPipelineReleases() {}

    /**
     * Removes {@code pipeline} from the device's pipeline cache and queues its backend resources for destruction,
     * including the shader modules no other cached pipeline still uses.
     */
    static void release(RenderPipeline pipeline) {
        RenderSystem.assertOnRenderThread();
        var device = RenderSystem.tryGetDevice();
        if (device == null || !(((GpuDeviceAccessor) device).photon$backend() instanceof DeviceCachesAccessor caches)) return;

        Object compiled = caches.photon$pipelineCache().remove(pipeline);
        if (compiled == null) return;

        // Remove every shader entry this pipeline used as long as no other live pipeline still uses the same
        // {id, shaderType, defines}.
        var defines = pipeline.getShaderDefines();
        var others = caches.photon$pipelineCache().keySet();
        var shaders = new ArrayList<>();
        caches.photon$shaderCache().entrySet().removeIf(entry -> {
            var key = (ShaderKeyAccessor) entry.getKey();
            var id = key.photon$id();
            if (!key.photon$defines().equals(defines) || !id.equals(shader(pipeline, key.photon$type()))) return false;
            for (var other : others) {
                if (other.getShaderDefines().equals(defines) && id.equals(shader(other, key.photon$type())))
                    return false;
            }
            shaders.add(entry.getValue());
            return true;
        });

        PENDING.add(new Pending((CompiledRenderPipeline) compiled, shaders, frame));
    }

    /** Called once per frame; destroys whatever is old enough. */
    static void endFrame() {
        frame++;
        while (!PENDING.isEmpty() && frame - PENDING.peek().frame() >= FRAMES) {
            destroy(PENDING.poll());
        }
    }

    private static void destroy(Pending pending) {
        switch (pending.compiled()) {
            case GlRenderPipeline gl when gl.isValid() -> gl.program().close();
            case Destroyable vk -> vk.destroy();
            default -> {}
        }
        for (Object shader : pending.shaders()) {
            // The shared invalid-shader sentinels must never be closed.
            if (shader == GlShaderModule.INVALID_SHADER || shader == IntermediaryShaderModule.INVALID) continue;
            try { ((AutoCloseable) shader).close(); } catch (Exception ignored) {}
        }
    }

    private static Identifier shader(RenderPipeline pipeline, ShaderType type) {
        return type == ShaderType.VERTEX ? pipeline.getVertexShader() : pipeline.getFragmentShader();
    }

}
