// Stand-in for the game's decoded texture contents: the image read from a pack, before its upload.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.InputStream;

public record TextureContents(NativeImage image) implements AutoCloseable {
    public static TextureContents load(ResourceManager resources, Identifier location) throws IOException {
        try (InputStream in = resources.open(location)) {
            return new TextureContents(NativeImage.read(in));
        }
    }

    @Override
    public void close() { image.close(); }
}
