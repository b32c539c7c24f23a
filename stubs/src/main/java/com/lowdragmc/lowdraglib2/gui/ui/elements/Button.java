// Stand-in for the maker library's button: a text that runs its click action on a left click.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class Button extends TextElement {
    private Consumer<UIEvent> onClick = e -> {};

    public Button() {
        layout(layout -> layout.paddingLeft(3).paddingRight(3).paddingTop(2).paddingBottom(2));
        addEventListener("click", e -> {
            if (e.button == 0) {
                onClick.accept(e);
                e.stopPropagation();
            }
        });
    }

    public Button setOnClick(Consumer<UIEvent> onClick) {
        this.onClick = onClick;
        return this;
    }

    public Button setText(String key) {
        setText(Component.translatable(key));
        return this;
    }
}
