package com.lowdragmc.photon.client.compat.iris;

/**
 * Where effects are drawn into a frame of the shader-pack mod, resolved by its bridge for a composite mode.
 */
public record IrisFrameTarget(IrisCompositeMode compositeMode) {}
