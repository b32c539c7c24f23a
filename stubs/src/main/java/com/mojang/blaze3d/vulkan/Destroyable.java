// Stand-in for the renderer's Vulkan objects that are destroyed explicitly (no Vulkan backend here).
package com.mojang.blaze3d.vulkan;

public interface Destroyable {
    void destroy();
}
