// Stand-in for the maker library's GUI texture: something drawn in a widget's area (not drawn here).
package com.lowdragmc.lowdraglib2.gui.texture;

public interface IGuiTexture {
    IGuiTexture EMPTY = new IGuiTexture() {
        @Override
        public String toString() {
            return "IGuiTexture.EMPTY";
        }
    };
}
