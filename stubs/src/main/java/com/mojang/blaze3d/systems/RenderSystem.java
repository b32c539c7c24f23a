// Stand-in for the renderer's global state: the render-thread check (the game thread here).
package com.mojang.blaze3d.systems;

import net.minecraft.client.Minecraft;

public final class RenderSystem {
    private RenderSystem() {}

    public static void assertOnRenderThread() {
        if (!Minecraft.getInstance().isSameThread()) throw new IllegalStateException("Not on the render thread: " + Thread.currentThread().getName());
    }
}
