package com.lowdragmc.photon;

import com.lowdragmc.lowdraglib2.registry.LDLRegistry;
import com.lowdragmc.photon.client.gameobject.FXObjectType;

/**
 * Photon's own registries; the maker library's annotation scan fills them.
 */
public final class PhotonRegistries {
    public static final LDLRegistry<FXObjectType> FX_OBJECTS = new LDLRegistry<>("photon:fx_object");
    /** Material classes, by name. */
    public static final LDLRegistry<Class<?>> MATERIALS = new LDLRegistry<>("photon:material");

    private PhotonRegistries() {}

    /** Creates the registries before the scan looks them up. */
    static void init() {}
}
