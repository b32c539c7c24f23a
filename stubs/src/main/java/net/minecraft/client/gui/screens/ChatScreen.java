// Stand-in for the game's chat screen: the typed line; Enter sends a "/" line as a command (as the console's /cmd
// does) and closes the screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final StringBuilder input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        input = new StringBuilder(initial);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        input.append(codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, keypad Enter
        if (keyCode != 257 && keyCode != 335) return false;
        var mc = Minecraft.getInstance();
        String line = input.toString().trim();
        if (line.startsWith("/")) mc.runCommand(line);
        mc.setScreen(null);
        return true;
    }
}
