// Stand-in for the game's vertex layouts.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    /** Position, uv, colour and packed light: 12 + 8 + 4 + 4 bytes. */
    public static final VertexFormat PARTICLE = new VertexFormat("particle", 28);
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = new VertexFormat("position_color_normal_line_width", 32);
    /** No vertex input: fullscreen passes make their vertices in the shader. */
    public static final VertexFormat EMPTY = new VertexFormat("empty", 0);
}
