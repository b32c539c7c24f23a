package org.lwjgl.glfw;

/** Stands in for LWJGL's GLFW bindings: the key codes the scenarios press (the real values). */
public final class GLFW {
    public static final int GLFW_KEY_T = 84, GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257;

    private GLFW() {}
}
