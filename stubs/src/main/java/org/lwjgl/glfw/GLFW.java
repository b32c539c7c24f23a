// Stand-in for LWJGL's GLFW bindings: only the key codes the ui scenarios press (GLFW's values).
package org.lwjgl.glfw;

public final class GLFW {
    public static final int GLFW_KEY_C = 67, GLFW_KEY_T = 84, GLFW_KEY_V = 86, GLFW_KEY_Y = 89, GLFW_KEY_Z = 90,
            GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257;

    private GLFW() {}
}
