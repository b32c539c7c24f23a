// Stand-in for the game's GUI drawing context: records the rectangles it is asked to fill (nothing is drawn).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GuiGraphics {
    /** One filled rectangle in the window's GUI space. */
    public record Fill(float x, float y, float width, float height, int argb) {}

    private final List<Fill> filled = new ArrayList<>();

    public void fill(float x, float y, float width, float height, int argb) { filled.add(new Fill(x, y, width, height, argb)); }

    public int fills() { return filled.size(); }

    /** The rectangles asked for, in drawing order. */
    public List<Fill> filled() { return Collections.unmodifiableList(filled); }
}
