// Stand-in for the game's GUI layer: the screen shown over the level (the client's setScreen).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Shows a screen; null closes the open one. */
    public void setScreen(@Nullable Screen screen) { minecraft.setScreen(screen); }
}
