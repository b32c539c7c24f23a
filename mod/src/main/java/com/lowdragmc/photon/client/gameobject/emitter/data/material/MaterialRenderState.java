package com.lowdragmc.photon.client.gameobject.emitter.data.material;

/**
 * The render state a material would rather be drawn with, when it has one of its own.
 */
public final class MaterialRenderState {
}
