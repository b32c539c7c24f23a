// Stand-in for the maker library's scroller: a clipped view whose content the mouse wheel scrolls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;

import java.util.function.Consumer;

public class ScrollerView extends UIElement {
    /** The scrolled content's settings. */
    public static class ScrollerStyle {
        private ScrollerMode mode = ScrollerMode.VERTICAL;

        public ScrollerStyle mode(ScrollerMode mode) { this.mode = mode; return this; }
        public ScrollerMode mode() { return mode; }
    }

    private final UIElement content = new UIElement();
    private final ScrollerStyle scrollerStyle = new ScrollerStyle();
    private float scroll;

    public ScrollerView() {
        setOverflowVisible(false);
        addChild(content.addClass("__scroller_content__"));
        addEventListener("mouseWheel", e -> {
            float max = Math.max(0, contentHeight() - getSizeHeight());
            scroll = Math.max(0, Math.min(max, scroll - (float) e.deltaY * 10));
            e.stopPropagation();
        });
    }

    public ScrollerView scrollerStyle(Consumer<ScrollerStyle> settings) {
        settings.accept(scrollerStyle);
        return this;
    }

    public ScrollerView addScrollViewChild(UIElement child) {
        content.addChild(child);
        return this;
    }

    public void clearAllScrollViewChildren() { content.clearAllChildren(); }

    public UIElement getContainer() { return content; }

    private float contentHeight() { return content.getSizeHeight(); }

    /** Scrolls so that an element inside the content lies within the view (as far as the content allows). */
    public void scrollIntoView(UIElement element) {
        float top = element.getPositionY(), bottom = top + element.getSizeHeight();
        float viewTop = getContentY(), viewBottom = viewTop + getSizeHeight();
        float next = scroll;
        if (bottom > viewBottom) next += bottom - viewBottom;
        if (top < viewTop + (next - scroll)) next = scroll - (viewTop - top);
        float max = Math.max(0, contentHeight() - getSizeHeight());
        scroll = Math.max(0, Math.min(max, next));
    }

    /** Without a size of its own the view asks for its content's height (a max height caps it); no width. */
    @Override
    protected float[] measureContent() { return new float[]{0, content.measureSize()[1]}; }

    @Override
    public void applyLayout(float left, float top, float w, float h) {
        super.applyLayout(left, top, w, h);
        float needed = content.measureSize()[1];
        content.applyLayout(getContentX(), getContentY() - scroll, content.getSizeWidth(), Math.max(needed, content.getSizeHeight()));
    }
}
