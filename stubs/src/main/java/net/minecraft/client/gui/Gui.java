// Stand-in for the game's GUI layer: the screen shown (through the game's setScreen), the HUD and the overlay.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.Nullable;

public class Gui {
    /** The in-game HUD: whether it is hidden (the game's F1). */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() { return hidden; }

        public void toggle() { hidden = !hidden; }
    }

    private final Minecraft minecraft;
    public final Hud hud = new Hud();

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setScreen(@Nullable Screen screen) { minecraft.setScreen(screen); }

    @Nullable
    public Overlay overlay() { return minecraft.getOverlay(); }
}
