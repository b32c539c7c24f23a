// Stand-in for the maker library's buffer helpers: line segments as vertex pairs in pose space.
package com.lowdragmc.lowdraglib2.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Vector3f;
import oshi.util.tuples.Pair;

import java.util.List;

public final class RenderBufferUtils {
    private RenderBufferUtils() {}

    public static void drawEdges(PoseStack poseStack, VertexConsumer buffer, List<Pair<Vector3f, Vector3f>> edges, int argb, float width) {
        for (Pair<Vector3f, Vector3f> edge : edges) {
            Vector3f a = poseStack.pose().transformPosition(new Vector3f(edge.getA()));
            Vector3f b = poseStack.pose().transformPosition(new Vector3f(edge.getB()));
            Vector3f n = new Vector3f(b).sub(a).normalize();
            buffer.addVertex(a.x, a.y, a.z).setColor(argb).setNormal(n.x, n.y, n.z).setLineWidth(width);
            buffer.addVertex(b.x, b.y, b.z).setColor(argb).setNormal(n.x, n.y, n.z).setLineWidth(width);
        }
    }
}
