// Stand-in for the game's lightmap: the 16 x 16 texture of block and sky light levels the world is lit by.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class LightTexture {
    private final GpuTexture texture = new GpuTexture("Light Texture", GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT, GpuFormat.RGBA8, 16, 16);
    private final GpuTextureView view = new GpuTextureView(texture);

    public GpuTextureView getTextureView() { return view; }
}
