// Stand-in for the maker library's colour texture: a GUI texture filling its area with one ARGB colour.
package com.lowdragmc.lowdraglib2.gui.texture;

public class ColorRectTexture implements IGuiTexture {
    private final int color;

    public ColorRectTexture(int argb) {
        this.color = argb;
    }

    public int color() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorRectTexture other && other.getClass() == getClass() && color == other.color;
    }

    @Override
    public int hashCode() {
        return color;
    }

    @Override
    public String toString() {
        return String.format("ColorRectTexture[#%08X]", color);
    }
}
