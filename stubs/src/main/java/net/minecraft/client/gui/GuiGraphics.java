// Stand-in for the game's GUI drawing context: counts the rectangles asked for; nothing is drawn.
package net.minecraft.client.gui;

public class GuiGraphics {
    private int fills;

    public void fill(float x, float y, float width, float height, int argb) { fills++; }

    public int fills() { return fills; }
}
