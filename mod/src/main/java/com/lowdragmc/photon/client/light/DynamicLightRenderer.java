/*
 * Lights the current render output with the frame's dynamic lights in two stages, each gated by
 * its wants check and started by the game's render stages. afterOpaque gathers irradiance from a
 * copy of the scene depth, blurs it and composites it onto the colour; afterParticles fills a
 * volume target with lit air and fog, then absorbs and adds it over the colour. Each stage sizes
 * its working targets at lightResolution, calls upload to refresh the shared static light buffers
 * and view block, and only then runs its fullscreen passes through draw. Every buffer and target
 * is static and reused across frames and across both stages.
 */
package com.lowdragmc.photon.client.light;

import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.render.PhotonFullscreenPass;
import com.lowdragmc.photon.client.render.PhotonRenderOutput;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Lights the frame with the lights of {@link PhotonLights}. After the opaque world: the lights' irradiance is
 * gathered at {@code lightResolution} of the frame from its depth, blurred, and composited onto the frame. After
 * the particles: the air the lights and the effects' fog volumes fill is gathered and laid over the frame, absorbing
 * what is behind it and adding its glow.
 */
public final class DynamicLightRenderer {
    /** Floats a light takes in the light data: four texels. */
    private static final int LIGHT_FLOATS = 16;
    /**
     * Floats a fog volume takes: three texels holding the camera-relative centre and sphere flag,
     * the three sizes and density, then absorption, edge falloff, noise scale and one padding
     * float.
     */
    private static final int FOG_FLOATS = 12;

    /**
     * Texel buffers carry per-light and per-volume arrays of four-float texels; the block buffers
     * below carry fixed-size uniform blocks. Each is rewritten by upload and read back through
     * current() when a pass binds it.
     */
    private static final LightBuffer LIGHT_DATA = LightBuffer.texels("Photon light data");
    private static final LightBuffer CLUSTER_GRID = LightBuffer.texels("Photon light cluster grid");
    private static final LightBuffer CLUSTER_INDICES = LightBuffer.texels("Photon light cluster indices");
    private static final LightBuffer VOXEL_PAGES = LightBuffer.texels("Photon light voxel pages");
    private static final LightBuffer VISIBILITY_LIGHTS = LightBuffer.texels("Photon shadowed lights");
    private static final LightBuffer FOG_DATA = LightBuffer.texels("Photon fog data");
    private static final LightBuffer LIGHTS = LightBuffer.block("Photon lights");
    private static final LightBuffer VIEW = LightBuffer.block("Photon light view");
    /** One step block per pass of a frame, so that each pass reads its own. */
    private static final LightBuffer[] STEPS = new LightBuffer[Step.values().length];

    /**
     * Copies of the output's depth and colour, so a pass can sample the frame while it draws into
     * the output itself, as the composite does.
     */
    private static final LightTarget SCENE_DEPTH = new LightTarget("Photon light scene depth", LightTarget.Kind.COPY_OF_SOURCE);
    private static final LightTarget SCENE_COLOR = new LightTarget("Photon light scene colour", LightTarget.Kind.COPY_OF_SOURCE);
    /**
     * Working targets sized anew by ensure on each call, at the output size times lightResolution.
     */
    private static final LightTarget IRRADIANCE = new LightTarget("Photon light irradiance", LightTarget.Kind.RGBA16F);
    private static final LightTarget BLURRED = new LightTarget("Photon light irradiance (blurred)", LightTarget.Kind.RGBA16F);
    private static final LightTarget VISIBILITY = new LightTarget("Photon light visibility", LightTarget.Kind.R16F);
    private static final LightTarget VOLUME = new LightTarget("Photon light volume", LightTarget.Kind.RGBA16F);
    /** The voxel bricks of the blocks around shadowed lights: nothing voxelises them here, so they stay empty. */
    private static final LightTarget BRICKS = new LightTarget("Photon light voxel bricks", LightTarget.Kind.R16F);

    /** A box or a sphere of fog that the lights light, centred at a world position. */
    public record FogVolume(double x, double y, double z, float sizeX, float sizeY, float sizeZ, boolean sphere,
                            float density, float absorption, float edgeFalloff, float noiseScale) {}

    /**
     * The ordinal of each step is written into its step block, so reordering these constants
     * changes the number every pass's shader receives.
     */
    private enum Step { VISIBILITY, PASS, BLUR, COMPOSITE, VOLUME, FOG, HAZE }

    static {
        // Gives each step its own block, labelled with the step's name.
        for (Step step : Step.values()) STEPS[step.ordinal()] = LightBuffer.block("Photon light step " + step);
    }

    private DynamicLightRenderer() {}

    /**
     * Both stages are off whenever the config disables dynamic lights or a shader pack is active
     * through Iris.
     */
    private static boolean enabled() {
        return PhotonConfig.INSTANCE.dynamicLights.get() && !IrisCompat.isUsingShaderPack();
    }

    /** Whether the frame has lights to light the world with. */
    public static boolean wantsAfterOpaque() {
        return enabled() && !PhotonLights.frame().isEmpty();
    }

    /** Whether the frame has air to light: fog volumes, or lights that light the air. */
    public static boolean wantsAfterParticles() {
        // Uses the same volumetric > 0 test as the filter in afterParticles, so this check and the
        // volume pass agree on which lights count.
        return enabled() && (!PhotonLights.fog().isEmpty() || PhotonLights.frame().stream().anyMatch(light -> light.volumetric > 0));
    }

    /** Lights the opaque world of the current output. */
    public static void afterOpaque() {
        if (!wantsAfterOpaque()) return;
        var color = PhotonRenderOutput.color();
        var depth = PhotonRenderOutput.depth();
        if (color == null || depth == null) return;
        var lights = PhotonLights.frame();
        // Example: a 1920 by 1080 output at scale 0.5 gives 960 by 540; Math.max keeps a very
        // small scale from yielding a zero-sized target.
        float scale = PhotonConfig.INSTANCE.lightResolution.get().floatValue();
        int width = Math.max(1, (int) (color.texture().getWidth(0) * scale));
        int height = Math.max(1, (int) (color.texture().getHeight(0) * scale));
        var sceneDepth = SCENE_DEPTH.copyOf(depth);
        var sceneColor = SCENE_COLOR.copyOf(color);
        var irradiance = IRRADIANCE.ensure(width, height);
        var blurred = BLURRED.ensure(width, height);
        // If any copy or target cannot be made, the stage returns before uploading or drawing
        // anything.
        if (sceneDepth == null || sceneColor == null || irradiance == null || blurred == null) return;
        // A one-texel placeholder, so the bricks sampler always has a texture bound.
        var bricks = BRICKS.ensure(1, 1);
        var lightmap = Minecraft.getInstance().gameRenderer.lightTexture().getTextureView();
        // The shadowed list must be known before upload, which writes each light's position in it
        // into the light data.
        var shadowed = shadowed(lights);
        upload(lights, shadowed, width, height);
        var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        var linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        @Nullable GpuTextureView visibility = null;
        // The visibility pass runs only in VOXEL mode with at least one shadowed light; otherwise
        // no visibility pass is drawn in this call.
        if (PhotonConfig.INSTANCE.lightShadowMode.get() == ShadowMode.VOXEL && !shadowed.isEmpty()) {
            visibility = VISIBILITY.ensure(width, height);
            if (visibility != null) {
                var floats = floats(shadowed.size() * 4);
                // One texel per shadowed light, holding its index in the frame list followed by
                // three padding zeros. Since shadowed is taken from lights, indexOf always finds
                // each one.
                for (DynamicLight light : shadowed) floats.put(lights.indexOf(light)).put(0).put(0).put(0);
                VISIBILITY_LIGHTS.upload(floats.flip());
                draw("Photon dynamic light visibility", LightPipelines.VISIBILITY, visibility, Step.VISIBILITY, pass -> {
                    pass.setUniform(LightPipelines.VOXEL_PAGES, VOXEL_PAGES.current().slice());
                    pass.bindTexture(LightPipelines.VOXEL_BRICKS, bricks, nearest);
                    pass.setUniform(LightPipelines.VISIBILITY_LIGHTS, VISIBILITY_LIGHTS.current().slice());
                });
            }
        }
        // Order matters: PASS writes irradiance, BLUR reads it into blurred, and COMPOSITE reads
        // blurred and the colour copy while writing the output colour.
        draw("Photon dynamic lights", LightPipelines.PASS, irradiance, Step.PASS, pass -> {
            bindLights(pass);
            pass.bindTexture(LightPipelines.SCENE_DEPTH, sceneDepth, nearest);
            pass.bindTexture(LightPipelines.LIGHTMAP, lightmap, linear);
            pass.setUniform(LightPipelines.VOXEL_PAGES, VOXEL_PAGES.current().slice());
            pass.bindTexture(LightPipelines.VOXEL_BRICKS, bricks, nearest);
        });
        draw("Photon dynamic lights blur", LightPipelines.BLUR, blurred, Step.BLUR, pass -> {
            pass.bindTexture(LightPipelines.IRRADIANCE, irradiance, linear);
            pass.bindTexture(LightPipelines.SCENE_DEPTH, sceneDepth, nearest);
        });
        draw("Photon dynamic lights composite", LightPipelines.COMPOSITE, color, Step.COMPOSITE, pass -> {
            // The game's current fog is handed to the composite alongside the scene textures.
            pass.setUniform("Fog", RenderSystem.getShaderFog());
            pass.bindTexture(LightPipelines.SCENE_COLOR, sceneColor, nearest);
            pass.bindTexture(LightPipelines.SCENE_DEPTH, sceneDepth, nearest);
            pass.bindTexture(LightPipelines.IRRADIANCE, blurred, linear);
            pass.bindTexture(LightPipelines.LIGHTMAP, lightmap, linear);
        });
    }

    /** Lights the air of the current output: the lights that light it, and the effects' fog volumes. */
    public static void afterParticles() {
        if (!wantsAfterParticles()) return;
        var color = PhotonRenderOutput.color();
        var depth = PhotonRenderOutput.depth();
        if (color == null || depth == null) return;
        var lights = PhotonLights.frame();
        float scale = PhotonConfig.INSTANCE.lightResolution.get().floatValue();
        int width = Math.max(1, (int) (color.texture().getWidth(0) * scale));
        int height = Math.max(1, (int) (color.texture().getHeight(0) * scale));
        var sceneDepth = SCENE_DEPTH.copyOf(depth);
        var volume = VOLUME.ensure(width, height);
        if (sceneDepth == null || volume == null) return;
        // Re-uploads the light data and view, so this stage never depends on what afterOpaque left
        // in the shared buffers.
        upload(lights, shadowed(lights), width, height);
        // Empties the volume target, so nothing from an earlier frame remains when the volume and
        // fog passes draw into it.
        VOLUME.clear(0);
        var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        var linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        // The visibility target's current view, which only the voxel branch of afterOpaque draws
        // into.
        var visibility = VISIBILITY.view();
        // Only volumetric lights decide whether the volume pass runs, but that pass still reads
        // the full light data and its single cluster.
        var volumetric = lights.stream().filter(light -> light.volumetric > 0).toList();
        if (!volumetric.isEmpty()) {
            var data = LIGHT_DATA.current();
            draw("Photon light volume", LightPipelines.VOLUME_PASS, volume, Step.VOLUME, pass -> {
                pass.setUniform("PhotonLights", LIGHTS.current().slice());
                pass.bindTexture(LightPipelines.SCENE_DEPTH, sceneDepth, nearest);
                pass.setUniform(LightPipelines.VOLUME_LIGHT_DATA, data.slice());
                pass.setUniform(LightPipelines.VOLUME_TILE_GRID, CLUSTER_GRID.current().slice());
                pass.setUniform(LightPipelines.VOLUME_TILE_INDICES, CLUSTER_INDICES.current().slice());
                pass.bindTexture("PhotonVisibilityAtlas", visibility, linear);
            });
        }
        var fog = PhotonLights.fog();
        if (!fog.isEmpty()) {
            var camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
            var floats = floats(fog.size() * FOG_FLOATS);
            for (FogVolume v : fog) {
                // Stored relative to the camera before narrowing to float, keeping the values
                // small. Example: a volume at x 10000.5 with the camera at 9990 stores 10.5; the
                // fourth float is 1 for a sphere and 0 for a box.
                floats.put((float) (v.x() - camera.x)).put((float) (v.y() - camera.y)).put((float) (v.z() - camera.z)).put(v.sphere() ? 1 : 0);
                floats.put(v.sizeX()).put(v.sizeY()).put(v.sizeZ()).put(v.density());
                floats.put(v.absorption()).put(v.edgeFalloff()).put(v.noiseScale()).put(0);
            }
            FOG_DATA.upload(floats.flip());
            draw("Photon fog volumes", LightPipelines.FOG, volume, Step.FOG, pass -> {
                bindLights(pass);
                pass.bindTexture("PhotonVisibilityAtlas", visibility, linear);
                pass.bindTexture(LightPipelines.SCENE_DEPTH, sceneDepth, nearest);
                pass.setUniform(LightPipelines.FOG_DATA, FOG_DATA.current().slice());
            });
        }
        // Two haze passes over the colour, absorb first and then add, both reading the filled
        // volume.
        for (var pipeline : new RenderPipeline[]{LightPipelines.HAZE_ABSORB, LightPipelines.HAZE_ADD}) {
            draw("Photon light haze", pipeline, color, Step.HAZE, pass -> {
                pass.bindTexture(LightPipelines.SCENE_DEPTH, sceneDepth, nearest);
                pass.bindTexture(LightPipelines.VOLUME, volume, linear);
            });
        }
    }

    /** The lights that cast shadows this frame: the {@code lightShadowedLights} nearest to the camera. */
    private static List<DynamicLight> shadowed(List<DynamicLight> lights) {
        // With shadows OFF the list is empty, so upload writes -1 as every light's shadow index.
        if (PhotonConfig.INSTANCE.lightShadowMode.get() == ShadowMode.OFF) return List.of();
        var camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        var casting = new ArrayList<DynamicLight>();
        for (DynamicLight light : lights) if (light.shadows) casting.add(light);
        // Nearest first by squared distance. Example: with lightShadowedLights 2 and casting
        // lights at distances 3, 10 and 5, the lights at 3 and 5 are kept.
        casting.sort(Comparator.comparingDouble(light -> camera.distanceToSqr(light.x, light.y, light.z)));
        int max = PhotonConfig.INSTANCE.lightShadowedLights.get();
        return casting.size() > max ? casting.subList(0, max) : casting;
    }

    /**
     * The frame's light data (camera-relative), its one cluster holding every light, and the blocks the passes
     * read: the light count and shadow settings, and the view.
     */
    private static void upload(List<DynamicLight> lights, List<DynamicLight> shadowed, int width, int height) {
        var camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        var floats = floats(lights.size() * LIGHT_FLOATS);
        var indices = floats(lights.size());
        for (int i = 0; i < lights.size(); i++) {
            DynamicLight light = lights.get(i);
            // Each light takes four texels: the camera-relative position and range, then the
            // colour scaled by intensity with the source radius. Example: colour 1, 0.5, 0 at
            // intensity 2 stores 2, 1, 0.
            floats.put((float) (light.x - camera.x)).put((float) (light.y - camera.y)).put((float) (light.z - camera.z)).put(light.range);
            floats.put(light.r * light.intensity).put(light.g * light.intensity).put(light.b * light.intensity).put(light.sourceRadius);
            // The spot's outer cone is stored as a cosine, e.g. 45 degrees gives about 0.7071.
            // Point lights get -2, which lies below every cosine, so no angle test can match it.
            floats.put(light.dirX).put(light.dirY).put(light.dirZ).put(light.spot ? (float) Math.cos(Math.toRadians(light.outerAngle)) : -2);
            // The fourth texel holds the inner cosine, the light's index in the shadowed list (or
            // -1 if it casts none), the volumetric strength and a padding zero.
            floats.put(light.spot ? (float) Math.cos(Math.toRadians(light.innerAngle)) : -2).put(shadowed.indexOf(light)).put(light.volumetric).put(0);
            indices.put(i);
        }
        LIGHT_DATA.upload(floats.flip());
        // A single cluster texel: offset 0 into the index list and a count of every light, since
        // the indices are just 0 to n minus 1.
        CLUSTER_GRID.upload(floats(4).put(0).put(lights.size()).put(0).put(0).flip());
        CLUSTER_INDICES.upload(indices.flip());
        var mode = PhotonConfig.INSTANCE.lightShadowMode.get();
        boolean soft = PhotonConfig.INSTANCE.lightSoftShadows.get();
        // Sixteen bytes of four ints: the light count, the shadow mode's ordinal (OFF 0, VOXEL 1,
        // SCREEN 2), the soft-shadow flag and the debug marker flag.
        LIGHTS.uploadBlock(16, block -> block.putInt(lights.size()).putInt(mode.ordinal()).putInt(soft ? 1 : 0).putInt(LightDebug.markers ? 1 : 0));
        // The absolute camera position, then the working target size and the resolution scale that
        // produced it.
        VIEW.uploadBlock(32, block -> block.putVec4((float) camera.x, (float) camera.y, (float) camera.z, 0)
                .putVec4(width, height, PhotonConfig.INSTANCE.lightResolution.get().floatValue(), 0));
    }

    private static FloatBuffer floats(int count) {
        // Four bytes per float in native order, the layout the GPU buffers are filled from; a
        // count of zero gives an empty buffer.
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static void bindLights(RenderPass pass) {
        pass.setUniform("PhotonLightData", LIGHT_DATA.current().slice());
        pass.setUniform("PhotonClusterGrid", CLUSTER_GRID.current().slice());
        pass.setUniform("PhotonClusterIndices", CLUSTER_INDICES.current().slice());
        pass.setUniform("PhotonLights", LIGHTS.current().slice());
    }

    private static void draw(String label, RenderPipeline pipeline, GpuTextureView target, Step step, Consumer<RenderPass> bind) {
        // The step block is uploaded before the pass opens, and its slice is captured for the pass
        // to bind.
        GpuBufferSlice stepBlock = STEPS[step.ordinal()].uploadBlock(16, block -> block.putInt(step.ordinal()).putInt(0).putInt(0).putInt(0));
        PhotonFullscreenPass.draw(label, pipeline, target, pass -> {
            // Binds the view block from the most recent upload, so each stage must call upload
            // before its first draw.
            pass.setUniform(LightPipelines.VIEW_BLOCK, VIEW.current().slice());
            pass.setUniform(LightPipelines.STEP_BLOCK, stepBlock);
            bind.accept(pass);
        });
    }
}
