package com.lowdragmc.photon.client.compat.iris;

import net.neoforged.fml.ModList;

import java.util.ServiceLoader;

/**
 * The optional shader-pack mod's side of effects, through its {@link IrisBridge}: the implementation on the class
 * path when that mod is installed, otherwise {@link IrisBridge#NOOP} (no shader pack is ever in use).
 */
public final class IrisCompat {
    public static final String MOD_ID = "iris";
    private static final IrisBridge BRIDGE = ModList.get().isLoaded(MOD_ID)
            ? ServiceLoader.load(IrisBridge.class).findFirst().orElse(IrisBridge.NOOP)
            : IrisBridge.NOOP;

    private IrisCompat() {}

    /** Whether the shader-pack mod is installed. */
    public static boolean isModInstalled() {
        return ModList.get().isLoaded(MOD_ID);
    }

    public static boolean isUsingShaderPack() {
        return BRIDGE.isUsingShaderPack();
    }

    @org.jetbrains.annotations.Nullable
    private static IrisCompositeMode modeOverride;

    /** Where effects are composited when a pack is in use: the override if one is set, else after the pack. */
    public static IrisCompositeMode compositeMode() {
        return modeOverride != null ? modeOverride : IrisCompositeMode.AFTER_PACK;
    }

    /** Forces the composite mode (null follows the pack again). */
    public static void setModeOverride(@org.jetbrains.annotations.Nullable IrisCompositeMode mode) {
        modeOverride = mode;
    }

    /** The frame target the bridge resolves for the current mode, for diagnostics; null without a pack. */
    @org.jetbrains.annotations.Nullable
    public static IrisFrameTarget diagnosticsTarget() {
        return BRIDGE.resolveForDiagnostics(false, compositeMode());
    }

    /** The shader pack the mod has selected. */
    public static IrisBridge.ShaderPackSelection shaderPackSelection() {
        return BRIDGE.shaderPackSelection();
    }

    /** Selects a shader pack; false when the bridge cannot (no shader-pack mod). */
    public static boolean selectShaderPack(IrisBridge.ShaderPackSelection selection) {
        return BRIDGE.selectShaderPack(selection);
    }

    /** Runs Photon's own draws with the pack's programs out of the way. */
    public static void runWithoutPackPrograms(Runnable work) {
        BRIDGE.runWithoutPackPrograms(work);
    }
}
