/*
 * Writes the game time and the main colour target's size into one GPU uniform buffer, created on
 * first use and overwritten on every call, and returns a slice of that shared buffer.
 */
package com.lowdragmc.photon.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The {@code PhotonEngine} uniform block: game time and the main target's size.
 */
public final class PhotonEngineUniforms {
    @Nullable
    private static GpuBuffer buffer;

    private PhotonEngineUniforms() {}

    /** The block as of now; null without a level. */
    @Nullable
    public static GpuBufferSlice currentSlice() {
        var mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return null;
        // Sized for four floats; COPY_DST lets each later call overwrite the same buffer.
        if (buffer == null) buffer = RenderSystem.getDevice().createBuffer(() -> "Photon engine uniforms", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 16);
        var color = mc.getMainRenderTarget().getColorTextureView().texture();
        // Four native-order floats: game time, zero padding, width, height; a 1920x1080 target
        // gives [time, 0, 1920, 1080].
        var data = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder())
                .putFloat(mc.level.getGameTime()).putFloat(0).putFloat(color.getWidth(0)).putFloat(color.getHeight(0)).flip();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer.slice();
    }
}
