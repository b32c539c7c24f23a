/*
 * Builds wireframe line segments for collider shapes in the collider's local frame, centered at
 * the origin, and hands them to PhotonGizmoLines for drawing. colliderLines picks the geometry by
 * shape: 13 segments for a plane, 12 for a box and 72 for a sphere. box and circle append to the
 * caller's list instead of returning a new one.
 */
package com.lowdragmc.photon.client.gameobject.collider;

import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.photon.client.render.PhotonGizmoLines;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

import oshi.util.tuples.Pair;

/**
 * Shared oriented wire geometry for collision primitives in object and world space.
 */
public final class CollisionGizmos {
    private static final int SEGMENTS = 24;

    private CollisionGizmos() {
    }

    public static List<Pair<Vector3f, Vector3f>> colliderLines(ColliderConfig.Shape shape, Vector3f size, float radius) {
        var lines = new ArrayList<Pair<Vector3f, Vector3f>>();
        switch (shape) {
            case Plane -> {
                // Offsets run from -1 to 1 in steps of 0.5, giving five lines along each axis over
                // a fixed 2 by 2 square; size and radius are ignored. After the grid, a +Y arrow
                // 0.75 long with two head strokes marks the normal side.
                for (int i = -2; i <= 2; i++) {
                    float offset = i * 0.5f;
                    lines.add(new Pair<>(new Vector3f(-1, 0, offset), new Vector3f(1, 0, offset)));
                    lines.add(new Pair<>(new Vector3f(offset, 0, -1), new Vector3f(offset, 0, 1)));
                }
                lines.add(new Pair<>(new Vector3f(), new Vector3f(0, .75f, 0)));
                lines.add(new Pair<>(new Vector3f(0, .75f, 0), new Vector3f(.12f, .6f, 0)));
                lines.add(new Pair<>(new Vector3f(0, .75f, 0), new Vector3f(-.12f, .6f, 0)));
            }
            // The box is centered, so each corner sits at plus or minus half the size on every
            // axis.
            case Box -> box(lines, size.x / 2, size.y / 2, size.z / 2);
            case Sphere -> {
                circle(lines, radius, 0);
                circle(lines, radius, 1);
                circle(lines, radius, 2);
            }
            default -> {
            }
        }
        return lines;
    }

    public static void box(List<Pair<Vector3f, Vector3f>> lines, float x, float y, float z) {
        // Corners 0 to 3 form the bottom ring (at -y) and 4 to 7 the top ring in the same order;
        // the edges are the bottom ring, the top ring, then the four verticals.
        var c = new Vector3f[] {
                new Vector3f(-x, -y, -z), new Vector3f(x, -y, -z),
                new Vector3f(x, -y, z), new Vector3f(-x, -y, z),
                new Vector3f(-x, y, -z), new Vector3f(x, y, -z),
                new Vector3f(x, y, z), new Vector3f(-x, y, z),
        };
        int[][] edges = {{0,1},{1,2},{2,3},{3,0},{4,5},{5,6},{6,7},{7,4},{0,4},{1,5},{2,6},{3,7}};
        for (var edge : edges) {
            // Copies the corners so no two segments share a Vector3f instance.
            lines.add(new Pair<>(new Vector3f(c[edge[0]]), new Vector3f(c[edge[1]])));
        }
    }

    private static void circle(List<Pair<Vector3f, Vector3f>> lines, float radius, int axis) {
        for (int i = 0; i < SEGMENTS; i++) {
            // Segment i runs from angle 2πi/24 to 2π(i+1)/24, so the last one ends back at the
            // start, up to float rounding.
            lines.add(new Pair<>(point(radius, axis, Mth.TWO_PI * i / SEGMENTS),
                    point(radius, axis, Mth.TWO_PI * (i + 1) / SEGMENTS)));
        }
    }

    private static Vector3f point(float radius, int axis, float angle) {
        float c = radius * Mth.cos(angle);
        float s = radius * Mth.sin(angle);
        // Axis 0 draws the circle in the YZ plane, axis 1 in the XZ plane, and any other value in
        // the XY plane.
        return switch (axis) {
            case 0 -> new Vector3f(0, s, c);
            case 1 -> new Vector3f(c, 0, s);
            default -> new Vector3f(c, s, 0);
        };
    }

    public static void draw(PoseStack poseStack, RenderUtils.ImmediateDraw draw,
                            List<Pair<Vector3f, Vector3f>> lines, int color, float width) {
        PhotonGizmoLines.draw(poseStack, draw, lines, color, width);
    }
}
