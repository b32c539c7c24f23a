// Stand-in for the game window: its framebuffer size (the GUI's 640 x 360 at GUI scale 1) and GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    public int getWidth() { return 640; }

    public int getHeight() { return 360; }

    public int getGuiScale() { return 1; }
}
