package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.uitest.ElementRef;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

/**
 * Small helpers the ui scenarios share for moving about the editor's panels.
 */
public final class KilaUiTestKit {
    private KilaUiTestKit() {}

    /** Scrolls every scroller that holds the element so that the element is inside its view. */
    public static void scrollIntoView(UIElement element) {
        for (var at = element.getParent(); at != null; at = at.getParent()) {
            if (at instanceof ScrollerView scroller) scroller.scrollIntoView(element);
        }
    }

    /** Unfolds every folded row group of the open UI, so that all the rows show. */
    public static void openEveryGroup(TestContext ctx) {
        for (var ref : ctx.query().type(ConfiguratorGroup.class).list()) {
            var group = ref.as(ConfiguratorGroup.class);
            if (group.isCollapse()) group.setCollapse(false);
        }
    }

    /** The first shown element that reads {@code text} (a button before the label inside it), or null. */
    @Nullable
    public static UIElement label(TestContext ctx, String text) {
        return ctx.query().withText(text).visible().list().stream().map(ElementRef::element).findFirst().orElse(null);
    }

    /** As {@link #label}, but only inside an open dialog. */
    @Nullable
    public static UIElement dialogLabel(TestContext ctx, String text) {
        return ctx.query().withText(text).visible().list().stream().map(ElementRef::element)
                .filter(element -> element.getFirstAncestorOfType(Dialog.class) != null).findFirst().orElse(null);
    }

    /** Steps that find the element (it must be there), scroll it into view and click it. */
    public static ScenarioBuilder clickOn(ScenarioBuilder s, String name, Function<TestContext, UIElement> element) {
        return s.step("find " + name, ctx -> {
            var found = element.apply(ctx);
            ctx.require(name + " is shown", found != null);
            scrollIntoView(found);
        }).frames(2).click(name, element, 0);
    }
}
