// Stand-in for the game's texture manager: textures by id, read from the resource packs when first asked for.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("TextureManager");
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    /** The texture, loaded and registered on first use; a missing file gives an empty texture. */
    public AbstractTexture getTexture(Identifier location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            register(location, texture);
        }
        return texture;
    }

    /** Registers a texture, loading it first; replaces (and closes) one already there. */
    public void register(Identifier location, AbstractTexture texture) {
        RenderSystem.assertOnRenderThread();
        if (texture instanceof SimpleTexture simple) {
            try {
                simple.apply(simple.loadContents(Minecraft.getInstance().getResourceManager()));
            } catch (IOException e) {
                LOGGER.warn("Failed to load texture {}: {}", location, e.toString());
            }
        }
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }
}
