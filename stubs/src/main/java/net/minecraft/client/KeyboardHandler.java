// Stand-in for the game's keyboard handler: the system clipboard, kept in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }

    /** A key press from the window: the open screen gets it; in the game, T opens the chat. */
    public void keyPress(int key, int modifiers) {
        var mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.keyPressed(key, 0, modifiers);
        else if (key == 84) mc.setScreen(new net.minecraft.client.gui.screens.ChatScreen(""));
    }
}
