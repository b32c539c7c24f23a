package com.lowdragmc.photon.client.compat.iris;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;

/**
 * Boundary for Iris shader-pack compatibility. Every method has a neutral default
 * (<em>Iris not active / no info</em>), so an implementation only overrides what it supports.
 */
public interface IrisBridge {

    /** The no-op bridge. */
    IrisBridge NOOP = new IrisBridge() {};

    /** @return {@code true} if Iris itself is installed. */
    default boolean isModInstalled() {
        return false;
    }

    // ---- read-only queries ----

    /**
     * @return {@code true} when a shader pack is currently in use.
     */
    default boolean isUsingShaderPack() {
        return false;
    }

    /**
     * @return {@code true} when the current pass is Iris' shadow render pass.
     */
    default boolean isShadowPass() {
        return false;
    }

    /**
     * @return the active shader-pack name, or an empty string when unavailable.
     */
    default String packName() {
        return "";
    }

    /**
     * @return the shader pack's gbuffer render scale, or {@code 1.0} when unavailable.
     */
    default float gbufferRenderScale() {
        return 1.0f;
    }

    /**
     * @return the installed Iris version, or an empty string when unavailable.
     */
    default String irisVersion() {
        return "";
    }

    /**
     * Resolves the Iris frame target for the current render.
     *
     * @param translucentQueue whether the translucent queue is being emitted
     * @param modeOverride     the composite mode to use
     * @return the resolved {@link IrisFrameTarget}, or {@code null}.
     */
    @Nullable
    default IrisFrameTarget resolveFrameTarget(boolean translucentQueue, IrisCompositeMode modeOverride) {
        return null;
    }

    /**
     * @return a frame target resolved for diagnostics, or {@code null}.
     */
    @Nullable
    default IrisFrameTarget resolveForDiagnostics(boolean translucentQueue, IrisCompositeMode modeOverride) {
        return null;
    }

    /**
     * @return the most recently resolved in-render target, or {@code null} if there is none.
     */
    @Nullable
    default IrisFrameTarget lastInRenderTarget() {
        return null;
    }

    /**
     * @return the last failure reason to show in diagnostics, or {@code null} if there is none.
     */
    @Nullable
    default String lastFailure() {
        return "Iris is not installed";
    }

    // ---- composition ----

    /**
     * @return the {@link GpuTextureView} for a composite capture target, or {@code null}.
     */
    @Nullable
    default GpuTextureView compositeTarget(IrisFrameTarget target) {
        return null;
    }

    /**
     * @return the scene colour texture for {@code target}, or {@code null}.
     */
    @Nullable
    default GpuTextureView sceneColor(IrisFrameTarget target) {
        return null;
    }

    /**
     * Ends the scene-sampling phase.
     */
    default void endSceneSampling() {}

    /**
     * Drops any cached capture state.
     */
    default void invalidate() {}

    // ---- locks ----

    /**
     * @return {@code true} while Iris' depth/colour state is locked.
     */
    default boolean isDepthColorLocked() {
        return false;
    }

    /**
     * @return {@code true} while Iris' blend state is locked. See {@link #isDepthColorLocked}.
     */
    default boolean isBlendLocked() {
        return false;
    }

    /**
     * Runs {@code work} without the shader pack's programs.
     */
    default void runWithoutPackPrograms(Runnable work) {
        work.run();
    }

    /**
     * Shader-pack selection. {@link #name} is null when no pack is selected or Iris is absent.
     */
    record ShaderPackSelection(@Nullable String name, boolean enabled) {}

    /** @return the currently selected Iris pack, or an empty selection. */
    default ShaderPackSelection shaderPackSelection() {
        return new ShaderPackSelection(null, false);
    }

    /**
     * Selects a shader pack and its enabled state.
     *
     * @return {@code false} if this bridge cannot apply the selection.
     */
    default boolean selectShaderPack(ShaderPackSelection selection) {
        return false;
    }

    /** Clears a latched depth-color lock. */
    default void unlockDepthColorIfLocked() {}
}
