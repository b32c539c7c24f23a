// Stand-in for the maker library's menu-bar tab: a click opens the menu its builder fills.
package com.lowdragmc.lowdraglib2.editor.ui.menu;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;

import java.util.function.Consumer;

public class MenuTab extends Label {
    private final Consumer<TreeBuilder.Menu> builder;

    public MenuTab(String key, Consumer<TreeBuilder.Menu> builder) {
        this.builder = builder;
        setText(key);
        addClass("__menu_tab__");
        layout(layout -> layout.paddingLeft(4).paddingRight(4));
        addEventListener("click", e -> {
            if (e.button != 0) return;
            e.stopPropagation();
            Menu.open(this, getPositionX(), getPositionY() + getSizeHeight(), createMenu());
        });
    }

    private TreeBuilder.Menu createMenu() {
        var menu = TreeBuilder.Menu.start();
        builder.accept(menu);
        return menu;
    }
}
