// Stand-in for the maker library's sprite texture: a GUI texture naming a sprite by id.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.Identifier;

import java.util.Objects;

public class SpriteTexture implements IGuiTexture {
    private final Identifier sprite;

    public SpriteTexture(Identifier sprite) {
        this.sprite = Objects.requireNonNull(sprite, "sprite");
    }

    public Identifier sprite() {
        return sprite;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpriteTexture other && other.getClass() == getClass() && sprite.equals(other.sprite);
    }

    @Override
    public int hashCode() {
        return sprite.hashCode();
    }

    @Override
    public String toString() {
        return "SpriteTexture[" + sprite + "]";
    }
}
