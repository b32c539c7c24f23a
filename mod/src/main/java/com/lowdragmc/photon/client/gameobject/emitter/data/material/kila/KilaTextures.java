/*
 * Holds the default texture identifiers Kila texture slots start from; the class cannot be
 * instantiated.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.lowdragmc.photon.Photon;
import net.minecraft.resources.Identifier;

/**
 * Textures Kila slots start from.
 */
public final class KilaTextures {
    private KilaTextures() {}

    public static final Identifier WHITE = Photon.id("textures/particle/white.png");
}
