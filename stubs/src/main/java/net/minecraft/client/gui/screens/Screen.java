// Stand-in for the game's screen: the open GUI that gets the window's pointer, key and text input.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class Screen {
    protected final Component title;
    public int width, height;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called when shown with the window's GUI size. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void tick() {}

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /** The pointer moved with no button held. */
    public void mouseMoved(double x, double y) {}

    public boolean mouseClicked(double x, double y, int button) { return false; }

    public boolean mouseReleased(double x, double y, int button) { return false; }

    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) { return false; }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    public boolean charTyped(char codePoint, int modifiers) { return false; }

    /** Lists what the screen shows, one line each (the console's {@code screen}). */
    public void describe(Consumer<String> out) { out.accept(getClass().getSimpleName() + " " + title.getString()); }

    /** Closes the screen (Escape). */
    public void onClose() { net.minecraft.client.Minecraft.getInstance().setScreen(null); }

    /** Called when the screen is replaced or closed. */
    public void removed() {}
}
