/*
 * Builds one shared line render type and draws lists of segment pairs through it; draw takes its
 * vertex buffer from the caller's immediate draw, so that object decides when the lines are
 * actually submitted.
 */
package com.lowdragmc.photon.client.render;

import com.lowdragmc.lowdraglib2.client.utils.RenderBufferUtils;
import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Vector3f;

import oshi.util.tuples.Pair;

/**
 * Shared "line edges on the lines pipeline" helper, drawn without depth testing.
 */
public final class PhotonGizmoLines {
    /**
     * Created once when the class loads and reused by every draw call, with its pipeline based on
     * the vanilla lines snippet.
     */
    public static final RenderType LINES = RenderType.create("photon_gizmo_lines",
            RenderSetup.builder(RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                    .withLocation(Photon.id("pipeline/gizmo_lines"))
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .build())
                    .createRenderSetup());

    private PhotonGizmoLines() {}

    public static void draw(PoseStack poseStack, RenderUtils.ImmediateDraw draw, List<Pair<Vector3f, Vector3f>> lines, int color, float width) {
        // An empty list returns before getBuffer, so the immediate draw is never asked for a LINES
        // buffer.
        if (lines.isEmpty()) return;
        // Each pair gives one segment's two endpoints, and color and width are passed on
        // unchanged.
        RenderBufferUtils.drawEdges(poseStack, draw.getBuffer(LINES), lines, color, width);
    }
}
