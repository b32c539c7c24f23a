// Stand-in for the maker library's tree builder: context menus built as trees of (icon, text) to actions.
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import it.unimi.dsi.fastutil.Pair;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeBuilder {
    /** A context menu: leaves run their action, branches open a sub-menu, cross lines separate. */
    public static class Menu {
        /** The content of a disabled leaf. */
        public static final Runnable DISABLED = () -> {};
        /** The content of a separator. */
        public static final Runnable CROSS_LINE = () -> {};

        private final List<TreeNode<Pair<IGuiTexture, Component>, Runnable>> entries = new ArrayList<>();

        public static Menu start() { return new Menu(); }

        public Menu leaf(String key, Runnable action) { return leaf(IGuiTexture.EMPTY, Component.translatable(key), action); }

        public Menu leaf(Component text, Runnable action) { return leaf(IGuiTexture.EMPTY, text, action); }

        public Menu leaf(IGuiTexture icon, String key, Runnable action) { return leaf(icon, Component.translatable(key), action); }

        public Menu leaf(IGuiTexture icon, Component text, Runnable action) {
            entries.add(new TreeNode<>(Pair.of(icon, text), action));
            return this;
        }

        public Menu disabledLeaf(String key) { return leaf(IGuiTexture.EMPTY, Component.translatable(key), DISABLED); }

        public Menu branch(String key, Consumer<Menu> builder) { return branch(IGuiTexture.EMPTY, key, builder); }

        public Menu branch(IGuiTexture icon, String key, Consumer<Menu> builder) {
            var sub = new Menu();
            builder.accept(sub);
            var node = new TreeNode<Pair<IGuiTexture, Component>, Runnable>(Pair.of(icon, Component.translatable(key)), null);
            node.getChildren().addAll(sub.build().getChildren());
            entries.add(node);
            return this;
        }

        public Menu crossLine() {
            entries.add(new TreeNode<>(Pair.of(IGuiTexture.EMPTY, Component.empty()), CROSS_LINE));
            return this;
        }

        public boolean isEmpty() { return entries.isEmpty(); }

        public TreeNode<Pair<IGuiTexture, Component>, Runnable> build() {
            var root = new TreeNode<Pair<IGuiTexture, Component>, Runnable>(Pair.of(IGuiTexture.EMPTY, Component.empty()), null);
            root.getChildren().addAll(entries);
            return root;
        }
    }
}
