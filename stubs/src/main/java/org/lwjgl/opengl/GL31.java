// Stand-in for LWJGL's OpenGL 3.1 calls the mod names (uniform blocks); like the other GL calls here they need no
// context and report nothing: no program has active uniform blocks.
package org.lwjgl.opengl;

public class GL31 {
    public static final int GL_ACTIVE_UNIFORM_BLOCKS = 0x8A36;

    protected GL31() {}

    public static int glGetProgrami(int program, int pname) { return 0; }

    public static String glGetActiveUniformBlockName(int program, int index) { return ""; }
}
