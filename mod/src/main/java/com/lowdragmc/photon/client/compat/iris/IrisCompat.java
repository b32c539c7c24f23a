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

    /** Where effects are composited when a pack is in use. */
    public static IrisCompositeMode compositeMode() {
        return IrisCompositeMode.AFTER_PACK;
    }

    /** Runs Photon's own draws with the pack's programs out of the way. */
    public static void runWithoutPackPrograms(Runnable work) {
        BRIDGE.runWithoutPackPrograms(work);
    }
}
