// Stand-in for the game's in-game HUD holder: here only the overlay it shows over the game (the loading screen).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import org.jetbrains.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    /** The overlay over the game while the packs reload, else null. */
    @Nullable
    public Overlay overlay() { return minecraft.getOverlay(); }
}
