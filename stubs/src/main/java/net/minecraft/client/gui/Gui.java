// Stand-in for the game's GUI layer: the screen shown over the level (the client's setScreen) and the HUD, which
// can be hidden (the game's F1).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.Nullable;

public class Gui {
    /** The in-game HUD: shown or hidden. */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() { return hidden; }

        public void toggle() { hidden = !hidden; }
    }

    private final Minecraft minecraft;
    public final Hud hud = new Hud();

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Shows a screen; null closes the open one. */
    public void setScreen(@Nullable Screen screen) { minecraft.setScreen(screen); }
}
