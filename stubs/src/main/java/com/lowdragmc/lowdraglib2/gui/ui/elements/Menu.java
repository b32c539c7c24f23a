// Stand-in for the maker library's context menu: one row per entry of a TreeBuilder menu; a leaf runs its action
// and closes the menus, a branch opens its sub-menu beside it (clicked or hovered).
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;
import it.unimi.dsi.fastutil.Pair;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class Menu extends UIElement {
    public final TreeNode<Pair<IGuiTexture, Component>, Runnable> node;
    @Nullable
    private Menu subMenu;

    public Menu(TreeNode<Pair<IGuiTexture, Component>, Runnable> node) {
        this.node = node;
        addClass("__menu__");
        layout(layout -> layout.paddingAll(2).minWidth(80));
        for (var entry : node.getChildren()) {
            if (entry.getContent() == TreeBuilder.Menu.CROSS_LINE) {
                addChild(new UIElement().addClass("__menu_cross_line__").layout(layout -> layout.height(1)));
                continue;
            }
            var row = new Label().setText(entry.getKey().right());
            row.layout(layout -> layout.paddingLeft(2).paddingRight(2));
            if (!entry.isLeaf()) {
                row.addClass("__menu_branch-node__");
                row.addEventListener("click", e -> {
                    e.stopPropagation();
                    openSub(entry, row);
                });
                row.addEventListener("mouseEnter", e -> openSub(entry, row));
            } else {
                row.addClass("__menu_leaf-node__");
                if (entry.getContent() == TreeBuilder.Menu.DISABLED) row.addClass("__disabled__");
                row.addEventListener("click", e -> {
                    e.stopPropagation();
                    if (entry.getContent() == TreeBuilder.Menu.DISABLED || entry.getContent() == null) return;
                    var ui = getModularUI();
                    if (ui != null) ui.closeMenus();
                    entry.getContent().run();
                });
            }
            addChild(row);
        }
    }

    private void openSub(TreeNode<Pair<IGuiTexture, Component>, Runnable> entry, UIElement row) {
        var ui = getModularUI();
        if (ui == null) return;
        if (subMenu != null) subMenu.closeWithSubs(ui);
        subMenu = new Menu(entry);
        subMenu.show(ui, getPositionX() + getSizeWidth(), row.getPositionY());
    }

    private void closeWithSubs(ModularUI ui) {
        if (subMenu != null) subMenu.closeWithSubs(ui);
        ui.removeOverlay(this);
    }

    /** Opens the menu at a window position. */
    public Menu show(ModularUI ui, float x, float y) {
        float[] size = measureSize();
        layout(layout -> layout.left(Math.max(0, Math.min(x, ModularUI.WIDTH - size[0])))
                .top(Math.max(0, Math.min(y, ModularUI.HEIGHT - size[1]))));
        ui.addOverlay(this);
        return this;
    }

    /** Opens a built menu at a window position in the element's UI; an empty menu opens nothing. */
    @Nullable
    public static Menu open(UIElement host, float x, float y, TreeBuilder.Menu menu) {
        var ui = host.getModularUI();
        if (ui == null || menu.isEmpty()) return null;
        ui.closeMenus();
        return new Menu(menu.build()).show(ui, x, y);
    }
}
