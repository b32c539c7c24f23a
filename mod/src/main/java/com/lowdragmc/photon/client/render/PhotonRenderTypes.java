package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

/**
 * The render types of particle materials, and the reload generation that tells memos of compiled shaders when
 * they are stale.
 */
public final class PhotonRenderTypes {
    private static final Map<Key, RenderType> TYPES = new HashMap<>();
    private static int generation;

    private record Key(Identifier resource, boolean shader, PhotonPipelines.ParticlePipelineKey state, float lit) {}

    private PhotonRenderTypes() {}

    /** Counts the resource reloads; what was learned of compiles before one may be wrong after it. */
    public static int reloadGeneration() {
        return generation;
    }

    /** The resources were reloaded: shaders may have come or gone. */
    public static void onResourcesReloaded() {
        generation++;
    }

    /** A texture on the game's particle shader. */
    public static RenderType texture(Identifier texture, PhotonPipelines.ParticlePipelineKey state) {
        RenderSystem.assertOnRenderThread();
        return litTexture(texture, state, 0);
    }

    /** A texture on the game's particle shader; under a lit state, lit by the frame's dynamic lights at the intensity. */
    public static RenderType litTexture(Identifier texture, PhotonPipelines.ParticlePipelineKey state, float intensity) {
        RenderSystem.assertOnRenderThread();
        return TYPES.computeIfAbsent(new Key(texture, false, state, intensity), key -> RenderType.create(Photon.MOD_ID + "_texture",
                RenderSetup.builder(PhotonPipelines.particle(null, state, intensity)).withTexture("Sampler0", texture).createRenderSetup()));
    }

    /** Forgets the render types drawn with a released pipeline. */
    static void forget(RenderPipeline pipeline) {
        TYPES.values().removeIf(type -> type.pipeline() == pipeline);
    }

    /** A shader of the packs over the particle vertices. */
    public static RenderType shader(Identifier shader, PhotonPipelines.ParticlePipelineKey state) {
        RenderSystem.assertOnRenderThread();
        return TYPES.computeIfAbsent(new Key(shader, true, state, 0), key -> RenderType.create(Photon.MOD_ID + "_shader",
                RenderSetup.builder(PhotonPipelines.particle(shader, state, 0)).createRenderSetup()));
    }
}
