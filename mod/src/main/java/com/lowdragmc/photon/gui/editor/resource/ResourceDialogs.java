package com.lowdragmc.photon.gui.editor.resource;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

/**
 * Small pieces shared by the editor's resource and file dialogs.
 */
public final class ResourceDialogs {
    private ResourceDialogs() {}

    /** A square button showing {@code icon}, its tooltip the translated {@code tooltipKey}; a left click runs {@code onClick}. */
    public static UIElement iconButton(IGuiTexture icon, String tooltipKey, Consumer<UIEvent> onClick) {
        return new Button().setOnClick(onClick)
                .style(style -> style.backgroundTexture(icon).tooltips(Component.translatable(tooltipKey)))
                .layout(layout -> layout.width(12).height(12));
    }
}
