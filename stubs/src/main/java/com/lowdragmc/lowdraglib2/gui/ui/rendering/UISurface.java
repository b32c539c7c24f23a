// Stand-in for the maker library's UI surface: what a modular UI is drawn on (the game window, or an OS window an
// editor was popped out into) and at which GUI scale (pixels a GUI unit; a scenario run sets it from its options,
// screenshots are taken at it).
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

public class UISurface {
    private static final UISurface MAIN = new UISurface(null);
    private static final Map<ModularUI, UISurface> SURFACES = new WeakHashMap<>();
    /** The UI of an OS window's surface; null for the game window's. */
    @Nullable
    private final ModularUI ui;
    private int guiScale = 1;
    @Nullable
    private RenderTarget target;

    private UISurface(@Nullable ModularUI ui) { this.ui = ui; }

    /** The surface the UI is shown on. */
    public static UISurface of(ModularUI ui) { return SURFACES.getOrDefault(ui, MAIN); }

    /** The game window's surface. */
    public static UISurface main() { return MAIN; }

    /** A surface of its own for a UI shown in an OS window, drawn at the game window's GUI scale. */
    public static UISurface open(ModularUI ui) {
        var surface = new UISurface(ui);
        surface.guiScale = MAIN.guiScale;
        SURFACES.put(ui, surface);
        return surface;
    }

    public static void close(ModularUI ui) { SURFACES.remove(ui); }

    @Nullable
    public ModularUI ui() { return ui; }

    public int guiScale() { return guiScale; }

    public void setGuiScale(int scale) { guiScale = Math.max(1, scale); }

    /** What the surface draws into: the game window's size, or the OS window UI's size in pixels. */
    public RenderTarget target() {
        var window = Minecraft.getInstance().getWindow();
        int width = ui == null ? window.getWidth() : ui.width() * guiScale, height = ui == null ? window.getHeight() : ui.height() * guiScale;
        if (target == null || target.width != width || target.height != height) target = new RenderTarget("UI surface", width, height);
        return target;
    }
}
