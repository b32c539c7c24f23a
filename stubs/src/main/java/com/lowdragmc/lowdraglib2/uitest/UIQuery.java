// Stand-in for the maker library's UI query: a fluent filter over the open modular UI's live element tree.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class UIQuery {
    private final TestContext ctx;
    private final List<Predicate<UIElement>> filters = new ArrayList<>();
    private final List<String> described = new ArrayList<>();

    UIQuery(TestContext ctx) { this.ctx = ctx; }

    private UIQuery add(String what, Predicate<UIElement> filter) {
        described.add(what);
        filters.add(filter);
        return this;
    }

    public UIQuery type(Class<?> type) { return add(type.getSimpleName(), type::isInstance); }

    public UIQuery withClass(String name) { return add("." + name, e -> e.hasClass(name)); }

    public UIQuery withId(String id) { return add("#" + id, e -> id.equals(e.getId())); }

    public UIQuery withText(String text) { return add("\"" + text + "\"", e -> text.equals(shown(e))); }

    public UIQuery withTextContaining(String text) { return add("~\"" + text + "\"", e -> shown(e) != null && shown(e).contains(text)); }

    public UIQuery where(Predicate<UIElement> filter) { return add("where(..)", filter); }

    /** Only elements shown (displayed under displayed parents). */
    public UIQuery visible() { return add("visible", UIElement::isDisplayed); }

    private static String shown(UIElement element) {
        return element instanceof TextElement text ? text.getText().getString() : element.getShownText();
    }

    /** The matches, in tree order (parents before children); none when no modular UI is open. */
    public List<ElementRef> list() {
        var ui = ctx.modularUI();
        if (ui == null) return List.of();
        ui.layout();
        String name = String.join(" ", described);
        return ui.getWindow().selfAndAllChildren().filter(e -> filters.stream().allMatch(f -> f.test(e)))
                .map(e -> new ElementRef(e, name)).toList();
    }

    /** The one match; a require when there is none or more than one. */
    public ElementRef one() {
        var found = list();
        if (found.size() != 1) {
            throw new TestContext.RequireFailed("one element " + String.join(" ", described) + " (found " + found.size() + ")");
        }
        return found.getFirst();
    }
}
