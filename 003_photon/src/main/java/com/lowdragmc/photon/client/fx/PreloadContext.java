/*
 * Declares the callbacks a preload step receives: texture and FX ids, a render-thread task, and an
 * animated-field query.
 */
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.IFXObject;

import net.minecraft.resources.Identifier;

public interface PreloadContext {
    void texture(Identifier location);

    void onRenderThread(Runnable runnable);

    void fx(Identifier location);

    boolean isAnimated(IFXObject object, String field);
}
