package com.lowdragmc.photon.client.compat.iris;

/**
 * The optional shader-pack mod's side of effects. It is not installed here, so no shader pack is ever in use.
 */
public final class IrisCompat {
    private IrisCompat() {}

    public static boolean isUsingShaderPack() {
        return false;
    }

    /** Where effects are composited when a pack is in use. */
    public static IrisCompositeMode compositeMode() {
        return IrisCompositeMode.AFTER_PACK;
    }
}
