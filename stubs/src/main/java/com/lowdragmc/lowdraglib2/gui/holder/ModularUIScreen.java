// Stand-in for the maker library's screen holder: shows a modular UI as the game's screen and passes it the window's input.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class ModularUIScreen extends Screen {
    public final ModularUI modularUI;

    public ModularUIScreen(ModularUI modularUI, Component title) {
        super(title);
        this.modularUI = modularUI;
        modularUI.setOnClose(this::onClose);
    }

    @Override
    public void init(int width, int height) {
        super.init(width, height);
        modularUI.layout();
    }

    @Override
    public void tick() { modularUI.tick(); }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { modularUI.render(graphics); }

    @Override
    public void mouseMoved(double x, double y) { modularUI.mouseHover((float) x, (float) y); }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        modularUI.mouseDown((float) x, (float) y, button);
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        modularUI.mouseUp((float) x, (float) y, button);
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        modularUI.mouseMove((float) x, (float) y, button);
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        modularUI.mouseWheel((float) x, (float) y, scrollY);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return modularUI.keyDown(keyCode, modifiers); }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        modularUI.charTyped(codePoint);
        return true;
    }

    @Override
    public void describe(Consumer<String> out) { modularUI.describe(out); }
}
