// Stand-in for the game's texture read from one image file of the resource packs.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;

public class SimpleTexture extends AbstractTexture {
    private final Identifier location;

    public SimpleTexture(Identifier location) { this.location = location; }

    /** Reads and decodes the image; may run off the render thread. */
    public TextureContents loadContents(ResourceManager resources) throws IOException {
        return TextureContents.load(resources, location);
    }

    /** The upload, on the render thread: a texture of the image's size; the stand-in has no GPU, so the pixels are let go. */
    void apply(TextureContents contents) {
        createTexture(location.toString(), contents.image().getWidth(), contents.image().getHeight());
        contents.close();
    }
}
