// Stand-in for the maker library's icon set: sprite textures named namespace:name.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.Identifier;

public final class Icons {
    public static final SpriteTexture IMPORT = icon("ldlib2", "import");
    public static final SpriteTexture FOLDER = icon("ldlib2", "folder");
    public static final SpriteTexture DELETE = icon("ldlib2", "delete");
    public static final SpriteTexture REPLAY = icon("ldlib2", "replay");

    private Icons() {}

    /** The icon sprite {@code namespace:name}. */
    public static SpriteTexture icon(String namespace, String name) {
        return new SpriteTexture(Identifier.fromNamespaceAndPath(namespace, name));
    }
}
