// Stand-in for the maker library's searchable value row: a word typed into the row's field (Enter) lists the
// matching candidates under it; a click on one picks it, and so does a word that is a candidate's text.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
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

    public final TextField field = new TextField();
    private final UIElement results = new UIElement();
    private final Search<T> search;
    private final Function<T, String> mapping;
    private final UIElementProvider<T> candidateUI;
    /** Told each word: a word that is a candidate's text picks that candidate. */
    private Consumer<String> onUpdate = this::pickNamed;

    public SearchComponentConfigurator(String name, Supplier<T> getter, Consumer<T> setter, T defaultValue, boolean forceUpdate,
                                       Search<T> search, Function<T, String> mapping, UIElementProvider<T> candidateUI) {
        super(name, getter, setter, defaultValue, forceUpdate);
        this.search = search;
        this.mapping = mapping;
        this.candidateUI = candidateUI;
        field.layout(layout -> layout.flex(1));
        field.setText(value == null ? "" : mapping.apply(value), false);
        field.setTextResponder(this::showCandidates);
        line.addChild(field);
        addChild(results.addClass("__search_results__"));
    }

    /** The candidates for a typed word. */
    public List<T> candidates(String word) {
        onUpdate.accept(word);
        List<T> found = new ArrayList<>();
        search.search(word, found::add);
        return found;
    }

    private void pickNamed(String word) {
        var named = new ArrayList<T>();
        search.search(word, candidate -> { if (word.equals(mapping.apply(candidate))) named.add(candidate); });
        if (!named.isEmpty()) pick(named.getFirst());
    }

    private void showCandidates(String word) {
        results.clearAllChildren();
        for (T candidate : candidates(word)) {
            Label row = new Label().setText(candidateUI.create(candidate));
            row.addClass("__search_candidate__");
            row.addEventListener("click", e -> {
                if (e.button != 0) return;
                e.stopPropagation();
                results.clearAllChildren();
                pick(candidate);
            });
            results.addChild(row);
        }
    }

    /** Picks a candidate: the row takes it and writes it. */
    public void pick(T candidate) {
        onValueUpdatePassively(candidate);
        updateValue();
    }

    @Override
    protected void onValueUpdatePassively(T newValue) {
        super.onValueUpdatePassively(newValue);
        if (!field.isEditing()) field.setText(newValue == null ? "" : mapping.apply(newValue), false);
    }

    public String text(T candidate) { return mapping.apply(candidate); }

    public UIElementProvider<T> candidateUI() { return candidateUI; }
}
