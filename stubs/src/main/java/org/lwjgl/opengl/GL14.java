// Stand-in for LWJGL's OpenGL 1.4 bindings: there is no GL context here, so the calls do nothing.
package org.lwjgl.opengl;

public class GL14 {
    public static final int GL_FUNC_ADD = 0x8006;
    public static final int GL_MAX = 0x8008;

    protected GL14() {}

    public static void glBlendEquation(int mode) {}
}
