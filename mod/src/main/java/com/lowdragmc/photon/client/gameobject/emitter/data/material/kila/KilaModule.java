package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

/**
 * An optional stage of the {@code core/kila} shader: a material adds it to its module list, and its define switches
 * the stage on.
 */
public enum KilaModule {
    /** Brightens the surfaces seen edge-on. */
    FRESNEL,
    /** Eats the draw away by noise over the particle's age. */
    DISSOLVE;

    public String define() {
        return "KILA_" + name();
    }
}
