// Stand-in for the maker library's element style: background and overlay textures and tooltips (nothing is drawn).
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import net.minecraft.network.chat.Component;

import java.util.List;
import java.util.function.Consumer;

public class Style {
    private IGuiTexture backgroundTexture = IGuiTexture.EMPTY;
    private IGuiTexture overlayTexture = IGuiTexture.EMPTY;
    private List<Component> tooltips = List.of();

    /** Applies the given settings to the style. */
    public static void defaultPipeline(Style style, Consumer<Style> settings) {
        settings.accept(style);
    }

    public Style backgroundTexture(IGuiTexture texture) {
        this.backgroundTexture = texture;
        return this;
    }

    public Style overlayTexture(IGuiTexture texture) {
        this.overlayTexture = texture;
        return this;
    }

    public Style tooltips(Component... tooltips) {
        this.tooltips = List.of(tooltips);
        return this;
    }

    public IGuiTexture backgroundTexture() { return backgroundTexture; }

    public IGuiTexture overlayTexture() { return overlayTexture; }

    public List<Component> tooltips() { return tooltips; }
}
