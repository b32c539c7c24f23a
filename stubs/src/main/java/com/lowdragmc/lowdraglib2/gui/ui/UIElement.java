// Stand-in for the maker library's UI element: a tree of elements with ids, classes, a flexbox layout that gives
// each one the position and size a pointer hits, and events that bubble up to the parents. Drawing fills colour backgrounds only.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.TaffyPosition;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class UIElement {
    private String id = "";
    private final Set<String> classes = new LinkedHashSet<>();
    private final List<UIElement> children = new ArrayList<>();
    private final Map<String, List<UIEventListener>> listeners = new HashMap<>();
    @Nullable
    private UIElement parent;
    @Nullable
    ModularUI modularUI;
    private boolean display = true, overflowVisible = true;
    protected final Layout layout = new Layout();
    protected final Style style = new Style();
    private float x, y, width, height;

    @SuppressWarnings("unchecked")
    protected <T extends UIElement> T self() { return (T) this; }

    public <T extends UIElement> T setId(String id) { this.id = id; return self(); }
    public String getId() { return id; }

    public <T extends UIElement> T addClass(String name) { classes.add(name); return self(); }
    public <T extends UIElement> T removeClass(String name) { classes.remove(name); return self(); }
    public boolean hasClass(String name) { return classes.contains(name); }
    public Set<String> getClasses() { return Collections.unmodifiableSet(classes); }

    public <T extends UIElement> T layout(Consumer<Layout> settings) { settings.accept(layout); return self(); }
    public <T extends UIElement> T style(Consumer<Style> settings) { settings.accept(style); return self(); }
    public Style getStyle() { return style; }
    public <T extends UIElement> T setOverflowVisible(boolean visible) { overflowVisible = visible; return self(); }
    public boolean isOverflowVisible() { return overflowVisible; }

    public <T extends UIElement> T addChild(UIElement child) { return addChildAt(child, children.size()); }

    public <T extends UIElement> T addChildAt(UIElement child, int index) {
        if (child.parent != null) child.parent.removeChild(child);
        child.parent = this;
        children.add(Math.min(index, children.size()), child);
        return self();
    }

    public <T extends UIElement> T addChildren(UIElement... added) {
        for (UIElement child : added) addChild(child);
        return self();
    }

    public boolean removeChild(UIElement child) {
        if (!children.remove(child)) return false;
        child.parent = null;
        return true;
    }

    public void clearAllChildren() {
        for (UIElement child : List.copyOf(children)) removeChild(child);
    }

    public List<UIElement> getChildren() { return Collections.unmodifiableList(children); }

    @Nullable
    public UIElement getParent() { return parent; }

    public void setDisplay(boolean display) { this.display = display; }

    /** Shown: displayed itself and under displayed parents. */
    public boolean isDisplayed() { return display && (parent == null || parent.isDisplayed()); }

    public boolean isSelfDisplayed() { return display; }

    public <T extends UIElement> T addEventListener(String type, UIEventListener listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
        return self();
    }

    /** Runs this element's listeners of the event's type. */
    public void handleEvent(UIEvent event) {
        for (UIEventListener listener : List.copyOf(listeners.getOrDefault(event.type, List.of()))) {
            listener.onEvent(event);
        }
    }

    /** Sends an event here and up through the parents until one stops it. */
    public UIEvent bubble(UIEvent event) {
        for (UIElement at = this; at != null && !event.isPropagationStopped(); at = at.parent) at.handleEvent(event);
        return event;
    }

    public float getPositionX() { return x; }
    public float getPositionY() { return y; }
    public float getSizeWidth() { return width; }
    public float getSizeHeight() { return height; }
    public float getContentX() { return x + layout.paddingLeft; }
    public float getContentY() { return y + layout.paddingTop; }

    public boolean isMouseOver(float mouseX, float mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** Starts dragging {@code dragObject} from this element; the window sends the drag events. */
    public void startDrag(@Nullable Object dragObject, @Nullable Object icon) {
        var ui = getModularUI();
        if (ui != null) ui.startDrag(this, dragObject);
    }

    @Nullable
    public ModularUI getModularUI() {
        UIElement at = this;
        while (at.parent != null) at = at.parent;
        return at.modularUI;
    }

    public Stream<UIElement> selfAndAllChildren() {
        return Stream.concat(Stream.of(this), children.stream().flatMap(UIElement::selfAndAllChildren));
    }

    @Nullable
    public <T> T getFirstAncestorOfType(Class<T> type) {
        for (UIElement at = parent; at != null; at = at.parent) if (type.isInstance(at)) return type.cast(at);
        return null;
    }

    /** Whether a click focuses this element (text input goes to the focused element). */
    public boolean isFocusable() { return false; }

    /** Called when the element gains or loses the window's focus. */
    public void onFocusChanged(boolean focused) {}

    /** The text the element shows, if any. */
    @Nullable
    public String getShownText() { return null; }

    /** One frame tick: the "tick" listeners of every shown element. */
    public void tick() {
        if (!display) return;
        handleEvent(new UIEvent("tick", this));
        for (UIElement child : List.copyOf(children)) child.tick();
    }

    /** Draws the element (a colour background fills its box), then its children. */
    public void draw(net.minecraft.client.gui.GuiGraphics graphics) {
        if (!display) return;
        if (style.backgroundTexture() instanceof com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture color) {
            graphics.fill(x, y, width, height, color.color());
        }
        for (UIElement child : List.copyOf(children)) child.draw(graphics);
    }

    // ---- layout ----

    /** The size the element's content asks for when no size is given (text elements measure their text). */
    protected float[] measureContent() {
        boolean row = layout.row();
        float main = 0, cross = 0;
        int count = 0;
        for (UIElement child : children) {
            if (!child.display || child.layout.positionType == TaffyPosition.ABSOLUTE) continue;
            float[] size = child.measureSize();
            float w = size[0] + child.layout.marginLeft + child.layout.marginRight;
            float h = size[1] + child.layout.marginTop + child.layout.marginBottom;
            main += row ? w : h;
            cross = Math.max(cross, row ? h : w);
            count++;
        }
        if (count > 1) main += layout.gap * (count - 1);
        return row ? new float[]{main, cross} : new float[]{cross, main};
    }

    /** Fixed sizes as set, otherwise the measured content plus padding; percent sizes ask for nothing. */
    public float[] measureSize() {
        float[] content = (Float.isNaN(layout.width) || Float.isNaN(layout.height)) ? measureContent() : new float[2];
        float w = !Float.isNaN(layout.width) ? layout.width : !Float.isNaN(layout.widthPercent) ? 0
                : content[0] + layout.paddingLeft + layout.paddingRight;
        float h = !Float.isNaN(layout.height) ? layout.height : !Float.isNaN(layout.heightPercent) ? 0
                : content[1] + layout.paddingTop + layout.paddingBottom;
        if (!Float.isNaN(layout.minWidth)) w = Math.max(w, layout.minWidth);
        if (!Float.isNaN(layout.maxHeight)) h = Math.min(h, layout.maxHeight);
        return new float[]{w, h};
    }

    private float resolve(float fixed, float percent, float parentSize, float fallback) {
        if (!Float.isNaN(fixed)) return fixed;
        if (!Float.isNaN(percent)) return parentSize * percent / 100f;
        return fallback;
    }

    /** Places the element at the given box and lays its children out inside it. */
    public void applyLayout(float left, float top, float w, float h) {
        this.x = left;
        this.y = top;
        this.width = w;
        this.height = h;
        float cx = left + layout.paddingLeft, cy = top + layout.paddingTop;
        float cw = Math.max(0, w - layout.paddingLeft - layout.paddingRight);
        float ch = Math.max(0, h - layout.paddingTop - layout.paddingBottom);
        boolean row = layout.row();
        float cMain = row ? cw : ch, cCross = row ? ch : cw;
        List<UIElement> flow = new ArrayList<>();
        for (UIElement child : children) {
            if (!child.display) continue;
            if (child.layout.positionType == TaffyPosition.ABSOLUTE) {
                float[] size = child.measureSize();
                float childW = clampWidth(child, resolve(child.layout.width, child.layout.widthPercent, cw, size[0]), cw);
                float childH = resolve(child.layout.height, child.layout.heightPercent, ch, size[1]);
                // Absolute children here are offset from the content box, inside the padding, and
                // their margins are dropped. In flexbox layout such as Taffy's, top and left count
                // from the padding box and the child's margins still apply.
                child.applyLayout(cx + child.layout.left, cy + child.layout.top, childW, childH);
            } else {
                flow.add(child);
            }
        }
        float[] mains = new float[flow.size()];
        float used = 0, flexTotal = 0, shrinkTotal = 0;
        for (int i = 0; i < flow.size(); i++) {
            UIElement child = flow.get(i);
            Layout l = child.layout;
            float[] size = child.measureSize();
            mains[i] = row ? clampWidth(child, resolve(l.width, l.widthPercent, cMain, l.flex > 0 ? 0 : size[0]), cMain)
                    : resolve(l.height, l.heightPercent, cMain, l.flex > 0 ? 0 : size[1]);
            used += mains[i] + (row ? l.marginLeft + l.marginRight : l.marginTop + l.marginBottom);
            flexTotal += l.flex;
            shrinkTotal += l.flex > 0 ? 0 : l.flexShrink * mains[i];
        }
        if (flow.size() > 1) used += layout.gap * (flow.size() - 1);
        float free = cMain - used;
        for (int i = 0; i < flow.size(); i++) {
            Layout l = flow.get(i).layout;
            // Growing and shrinking run after clampWidth, with no clamp afterwards, so a row child
            // can end below its minWidth or above its maxWidthPercent. A fixed column height also
            // skips maxHeight here. Flexbox, Taffy included, clamps the flexed size to the min and
            // max limits.
            if (free > 0 && flexTotal > 0) mains[i] += free * l.flex / flexTotal;
            else if (free < 0 && l.flex == 0 && shrinkTotal > 0) mains[i] = Math.max(0, mains[i] + free * l.flexShrink * mains[i] / shrinkTotal);
        }
        float at = row ? cx : cy;
        for (int i = 0; i < flow.size(); i++) {
            UIElement child = flow.get(i);
            Layout l = child.layout;
            float[] size = child.measureSize();
            float marginStart = row ? l.marginTop : l.marginLeft, marginEnd = row ? l.marginBottom : l.marginRight;
            float crossFixed = row ? resolve(l.height, l.heightPercent, cCross, Float.NaN)
                    : clampWidth(child, resolve(l.width, l.widthPercent, cCross, Float.NaN), cCross);
            // A stretched cross size is never clamped by minWidth, maxWidthPercent or maxHeight,
            // and a fixed height ignores maxHeight. Flexbox clamps a stretched item to those
            // limits.
            float cross = !Float.isNaN(crossFixed) ? crossFixed
                    : layout.alignItems == AlignItems.STRETCH ? cCross - marginStart - marginEnd : (row ? size[1] : size[0]);
            float crossAt = switch (layout.alignItems) {
                // CENTER centres the child's box without its cross margins. Flexbox centres the
                // margin box, so a child with unequal cross margins sits elsewhere in Taffy.
                case CENTER -> (cCross - cross) / 2;
                case END -> cCross - cross - marginEnd;
                default -> marginStart;
            };
            at += row ? l.marginLeft : l.marginTop;
            if (row) child.applyLayout(at, cy + crossAt, mains[i], cross);
            else child.applyLayout(cx + crossAt, at, cross, mains[i]);
            at += mains[i] + (row ? l.marginRight : l.marginBottom) + layout.gap;
        }
    }

    private static float clampWidth(UIElement child, float w, float parentWidth) {
        if (!Float.isNaN(child.layout.maxWidthPercent)) w = Math.min(w, parentWidth * child.layout.maxWidthPercent / 100f);
        if (!Float.isNaN(child.layout.minWidth)) w = Math.max(w, child.layout.minWidth);
        return w;
    }

    /** The deepest shown element under the point, last child first (drawn on top). */
    @Nullable
    public UIElement elementAt(float mouseX, float mouseY) {
        if (!display) return null;
        boolean inside = isMouseOver(mouseX, mouseY);
        if (!inside && !overflowVisible) return null;
        for (int i = children.size() - 1; i >= 0; i--) {
            UIElement hit = children.get(i).elementAt(mouseX, mouseY);
            if (hit != null) return hit;
        }
        return inside ? this : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (id.isEmpty() ? "" : "#" + id);
    }
}
