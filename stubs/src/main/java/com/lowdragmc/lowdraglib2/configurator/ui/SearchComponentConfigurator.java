// Stand-in for the maker library's searchable value row: typed words list candidates to pick from.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class SearchComponentConfigurator<T> extends ValueConfigurator<T> {
    /** Feeds the candidates matching a typed word to the handler. */
    @FunctionalInterface
    public interface Search<T> {
        void search(String word, Consumer<T> handler);
    }

    private final Search<T> search;
    private final Function<T, String> mapping;
    private final UIElementProvider<T> candidateUI;
    private Consumer<String> onUpdate = word -> {};

    public SearchComponentConfigurator(String name, Supplier<T> getter, Consumer<T> setter, T defaultValue, boolean forceUpdate,
                                       Search<T> search, Function<T, String> mapping, UIElementProvider<T> candidateUI) {
        super(name, getter, setter, defaultValue, forceUpdate);
        this.search = search;
        this.mapping = mapping;
        this.candidateUI = candidateUI;
    }

    /** The candidates for a typed word. */
    public List<T> candidates(String word) {
        onUpdate.accept(word);
        List<T> found = new ArrayList<>();
        search.search(word, found::add);
        return found;
    }

    /** Picks a candidate: the row takes it and writes it. */
    public void pick(T candidate) {
        onValueUpdatePassively(candidate);
        updateValue();
    }

    public String text(T candidate) { return mapping.apply(candidate); }

    public UIElementProvider<T> candidateUI() { return candidateUI; }
}
