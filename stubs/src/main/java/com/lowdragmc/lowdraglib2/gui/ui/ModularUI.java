// Stand-in for the maker library's modular UI: lays the element tree out in the window's GUI space (640 x 360),
// routes pointer input to the element under the pointer and key and text input to the focused one (bubbling up),
// runs drags and double clicks, and holds the open menus and dialogs above the UI.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import dev.vfyjxf.taffy.style.TaffyPosition;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class ModularUI {
    public static final int WIDTH = 640, HEIGHT = 360, KEY_ESCAPE = 256;
    private static final long DOUBLE_CLICK_MS = 400;

    public final UI ui;
    private final UIElement window = new UIElement();
    private boolean closeOnEsc = true, closeOnKeyInventory = true;
    @Nullable
    private UIElement focus, pressed, dragSource, lastClicked, hovered;
    @Nullable
    private Object dragObject;
    private boolean dragging, moved;
    private float pressX, pressY, mouseX, mouseY;
    private long lastClickAt;
    private Runnable onClose = () -> {};
    /** The size the UI is laid out at, in GUI units. */
    private int width = WIDTH, height = HEIGHT;

    public ModularUI(UI ui) {
        this.ui = ui;
        window.modularUI = this;
        window.setId("__window__");
        window.addChild(ui.root);
        ui.root.layout(layout -> layout.widthPercent(100).heightPercent(100));
    }

    public ModularUI shouldCloseOnEsc(boolean close) { closeOnEsc = close; return this; }

    public ModularUI shouldCloseOnKeyInventory(boolean close) { closeOnKeyInventory = close; return this; }

    public void setOnClose(Runnable onClose) { this.onClose = onClose; }

    public UIElement getWindow() { return window; }

    public void requestFocus(@Nullable UIElement element) {
        if (focus == element) return;
        var old = focus;
        focus = element;
        if (old != null) old.onFocusChanged(false);
        if (element != null) element.onFocusChanged(true);
    }

    @Nullable
    public UIElement getFocus() { return focus; }

    /** Adds a menu or dialog above the UI, placed freely in the window. */
    public void addOverlay(UIElement overlay) {
        overlay.layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE));
        window.addChild(overlay);
        layout();
    }

    public void removeOverlay(UIElement overlay) {
        window.removeChild(overlay);
        if (focus != null && focus.getModularUI() != this) requestFocus(null);
    }

    public void layout() { window.applyLayout(0, 0, width, height); }

    public int width() { return width; }

    public int height() { return height; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void render(net.minecraft.client.gui.GuiGraphics graphics) {
        layout();
        window.draw(graphics);
    }

    public void tick() {
        layout();
        window.tick();
    }

    private UIEvent event(String type, UIElement target, float x, float y, int button) {
        var event = new UIEvent(type, target);
        event.x = x;
        event.y = y;
        event.button = button;
        return event;
    }

    @Nullable
    private UIElement hit(float x, float y) {
        layout();
        return window.elementAt(x, y);
    }

    public void mouseDown(float x, float y, int button) {
        mouseX = pressX = x;
        mouseY = pressY = y;
        moved = false;
        var target = hit(x, y);
        if (target == null) return;
        // A press outside the open menus closes them.
        if (!(target instanceof Menu) && target.getFirstAncestorOfType(Menu.class) == null) closeMenus();
        UIElement focusable = target;
        while (focusable != null && !focusable.isFocusable()) focusable = focusable.getParent();
        requestFocus(focusable);
        pressed = target;
        target.bubble(event("mouseDown", target, x, y, button));
    }

    public void mouseMove(float x, float y, int button) {
        mouseX = x;
        mouseY = y;
        if (pressed == null) return;
        if (Math.abs(x - pressX) >= 1 || Math.abs(y - pressY) >= 1) moved = true;
        if (dragSource != null) {
            dragging = true;
            var update = event("dragSourceUpdate", dragSource, x, y, button);
            update.dragObject = dragObject;
            dragSource.bubble(update);
        } else {
            var target = hit(x, y);
            if (target != null) target.bubble(event("mouseMove", target, x, y, button));
        }
    }

    /** The pointer moved with no button held: "mouseMove" to the element under it, "mouseEnter" when that changed. */
    public void mouseHover(float x, float y) {
        mouseX = x;
        mouseY = y;
        var target = hit(x, y);
        if (target == null) {
            hovered = null;
            return;
        }
        target.bubble(event("mouseMove", target, x, y, -1));
        if (target != hovered) {
            hovered = target;
            target.handleEvent(event("mouseEnter", target, x, y, -1));
        }
    }

    public void mouseUp(float x, float y, int button) {
        mouseX = x;
        mouseY = y;
        var target = hit(x, y);
        var source = dragSource;
        if (source != null) {
            dragSource = null;
            if (dragging && moved && target != null) {
                var drop = event("dragPerform", target, x, y, button);
                drop.dragObject = dragObject;
                target.bubble(drop);
            }
            var end = event("dragEnd", source, x, y, button);
            end.dragObject = dragObject;
            source.bubble(end);
            dragObject = null;
            if (dragging && moved) {
                dragging = false;
                pressed = null;
                return;
            }
            dragging = false;
        }
        var wasPressed = pressed;
        pressed = null;
        if (target == null) return;
        target.bubble(event("mouseUp", target, x, y, button));
        if (wasPressed == null || moved) return;
        long now = System.currentTimeMillis();
        boolean twice = button == 0 && lastClicked == target && now - lastClickAt < DOUBLE_CLICK_MS;
        lastClicked = twice || button != 0 ? null : target;
        lastClickAt = now;
        target.bubble(event("click", target, x, y, button));
        if (twice) target.bubble(event("doubleClick", target, x, y, button));
    }

    public void mouseWheel(float x, float y, double delta) {
        var target = hit(x, y);
        if (target == null) return;
        var event = event("mouseWheel", target, x, y, 0);
        event.deltaY = delta;
        target.bubble(event);
    }

    /** A key press: to the focused element, else to the element under the pointer; Escape closes menus, dialogs, then the UI. */
    public boolean keyDown(int keyCode, int modifiers) {
        if (focus != null && focus.getModularUI() != this) requestFocus(null);
        var target = focus != null ? focus : hit(mouseX, mouseY);
        if (target != null) {
            var event = event("keyDown", target, mouseX, mouseY, 0);
            event.keyCode = keyCode;
            event.modifiers = modifiers;
            if (target.bubble(event).isPropagationStopped()) return true;
        }
        if (keyCode != KEY_ESCAPE) return false;
        List<UIElement> overlays = window.getChildren().stream().filter(e -> e instanceof Menu || e.hasClass("__dialog_overlay__")).toList();
        if (!overlays.isEmpty()) {
            var top = overlays.getLast();
            if (top instanceof Menu) closeMenus();
            else if (top instanceof Dialog dialog) dialog.close();
            return true;
        }
        if (closeOnEsc) onClose.run();
        return closeOnEsc;
    }

    public void charTyped(char codePoint) {
        if (focus != null && focus.getModularUI() != this) requestFocus(null);
        if (focus == null) return;
        var event = event("charTyped", focus, mouseX, mouseY, 0);
        event.codePoint = codePoint;
        focus.bubble(event);
    }

    public void startDrag(UIElement source, @Nullable Object object) {
        dragSource = source;
        dragObject = object;
    }

    public void closeMenus() {
        for (var child : List.copyOf(window.getChildren())) if (child instanceof Menu) window.removeChild(child);
    }

    /** Every shown element, one a line: type, id, classes, text, position and size. */
    public void describe(Consumer<String> out) {
        layout();
        describe(window, 0, out);
    }

    private void describe(UIElement element, int depth, Consumer<String> out) {
        if (!element.isSelfDisplayed()) return;
        var line = new StringBuilder("  ".repeat(depth)).append(element.getClass().getSimpleName());
        if (!element.getId().isEmpty()) line.append(" #").append(element.getId());
        for (String name : element.getClasses()) line.append(" .").append(name);
        String text = element.getShownText();
        if (text != null && !text.isEmpty()) line.append(" \"").append(text).append('"');
        for (var tooltip : element.getStyle().tooltips()) line.append(" [").append(tooltip.getString()).append(']');
        line.append(String.format(Locale.ROOT, " @%.0f,%.0f %.0fx%.0f", element.getPositionX(), element.getPositionY(),
                element.getSizeWidth(), element.getSizeHeight()));
        out.accept(line.toString());
        for (UIElement child : element.getChildren()) describe(child, depth + 1, out);
    }
}
