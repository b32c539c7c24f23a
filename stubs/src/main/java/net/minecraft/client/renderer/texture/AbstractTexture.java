// Stand-in for the game's texture: what the texture manager holds by id, and its GPU texture (no pixels).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTexture implements AutoCloseable {
    @Nullable
    protected GpuTextureView textureView;

    /** The texture's view; a 1x1 texture until something was uploaded. */
    public GpuTextureView getTextureView() {
        if (textureView == null) createTexture("texture", 1, 1);
        return textureView;
    }

    protected void createTexture(String label, int width, int height) {
        close();
        var device = RenderSystem.getDevice();
        textureView = device.createTextureView(device.createTexture(() -> label, GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, GpuFormat.RGBA8, width, height, 1, 1));
    }

    @Override
    public void close() {
        if (textureView != null) textureView.texture().close();
        textureView = null;
    }
}
