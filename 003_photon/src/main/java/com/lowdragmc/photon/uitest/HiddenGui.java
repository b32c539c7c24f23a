package com.lowdragmc.photon.uitest;

import net.minecraft.client.Minecraft;

/// Hides the HUD for captures, and shows it again only if it was hidden here.
final class HiddenGui {
    /// Whether the hiding was this scenario's doing, so a scenario that found the GUI hidden leaves it that way.
    private static boolean toggled;

    private HiddenGui() {}

    static void hide(Minecraft minecraft) {
        if (toggled || minecraft.gui.hud.isHidden()) return;
        minecraft.gui.hud.toggle();
        toggled = true;
    }

    static void restore(Minecraft minecraft) {
        if (!toggled) return;
        if (minecraft.gui.hud.isHidden()) minecraft.gui.hud.toggle();
        toggled = false;
    }
}
