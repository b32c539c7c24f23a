// Stand-in for the renderer's matrix stack.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /**
     * Always a single pose matrix, with no normal matrix and no push or pop.
     */
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Matrix4f()); }

    public void translate(float x, float y, float z) { stack.peek().translate(x, y, z); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void mulPose(Matrix4f matrix) { stack.peek().mul(matrix); }

    /** The current pose matrix. */
    public Matrix4f pose() { return stack.peek(); }
}
