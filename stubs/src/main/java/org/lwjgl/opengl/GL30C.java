// Stand-in for LWJGL's OpenGL 3.0 core constants: the texture formats the mod names.
package org.lwjgl.opengl;

public class GL30C {
    public static final int GL_RED = 0x1903;
    public static final int GL_R16F = 0x822D;

    protected GL30C() {}
}
