// Stand-in for LWJGL's OpenGL 2.0 bindings: there is no GL context here, so the calls do nothing.
package org.lwjgl.opengl;

public class GL20 extends GL14 {
    protected GL20() {}

    public static void glBlendEquationSeparate(int modeRGB, int modeAlpha) {}
}
