// Stand-in for the maker library's scenario input: raw pointer, key and text input in the window's GUI
// coordinates, sent to the open screen the way the window (and the console's window input) sends it.
package com.lowdragmc.lowdraglib2.uitest;

import net.minecraft.client.gui.screens.Screen;

public class UIInput {
    public static final int KEY_ENTER = 257;
    private final TestContext ctx;
    private float x, y;
    private int held = -1;

    UIInput(TestContext ctx) { this.ctx = ctx; }

    private Screen screen() {
        var screen = ctx.mc().screen;
        ctx.require("a screen is open", screen != null);
        return screen;
    }

    /** Moves the pointer; with a button held it drags. */
    public void moveTo(float x, float y) {
        if (held >= 0) {
            dragTo(x, y, held);
            return;
        }
        screen().mouseMoved(x, y);
        this.x = x;
        this.y = y;
    }

    public void mouseDown(float x, float y, int button) {
        screen().mouseClicked(x, y, button);
        this.x = x;
        this.y = y;
        held = button;
    }

    public void mouseUp(float x, float y, int button) {
        screen().mouseReleased(x, y, button);
        this.x = x;
        this.y = y;
        held = -1;
    }

    /** The pointer moves to the point with the button held. */
    public void dragTo(float x, float y, int button) {
        screen().mouseDragged(x, y, button, x - this.x, y - this.y);
        this.x = x;
        this.y = y;
    }

    /** The wheel at the point: positive up (away from the user). */
    public void scroll(float x, float y, double delta) {
        screen().mouseScrolled(x, y, 0, delta);
        this.x = x;
        this.y = y;
    }

    /** A press and release at the point. */
    void click(float x, float y, int button) {
        mouseDown(x, y, button);
        mouseUp(x, y, button);
    }

    /** To the open screen, else to the game (T opens the chat). */
    void key(int key, int modifiers) { ctx.mc().keyboardHandler.keyPress(key, modifiers); }

    /** Typed text; a line break is the Enter key. */
    void type(String text) {
        for (char c : text.toCharArray()) {
            if (c == '\n') key(KEY_ENTER, 0);
            else screen().charTyped(c, 0);
        }
    }
}
