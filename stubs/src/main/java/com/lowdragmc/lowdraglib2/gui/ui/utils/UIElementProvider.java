// Stand-in for the maker library's factory of list-entry elements; here an entry is its text.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import net.minecraft.network.chat.Component;

import java.util.function.Function;

@FunctionalInterface
public interface UIElementProvider<T> {
    Component create(T value);

    static <T> UIElementProvider<T> text(Function<T, Component> text) { return text::apply; }
}
