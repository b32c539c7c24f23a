package com.lowdragmc.photon.client.render;

import com.lowdragmc.lowdraglib2.client.utils.RenderBufferUtils;
import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.photon.Photon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Vector3f;

import oshi.util.tuples.Pair;

/// Thick solid-color lines drawn through [RenderBufferUtils#drawEdges].
///
/// Depth test is `ALWAYS_PASS`, so the lines read as overlays on top of the scene instead of
/// vanishing behind opaque geometry. No depth *write* either, so the pass cannot occlude anything.
public final class PhotonGizmoLines {

    public static final RenderType LINES = RenderType.create("photon_gizmo_lines", RenderSetup.builder(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                    .withLocation(Photon.id("pipeline/gizmo_lines"))
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .withColorTargetState(ColorTargetState.DEFAULT)
                    .build()
    ).createRenderSetup());

    private PhotonGizmoLines() {}

    public static void draw(PoseStack poseStack, RenderUtils.ImmediateDraw draw,
                            List<Pair<Vector3f, Vector3f>> lines, int color, float width) {
        if (lines.isEmpty()) return;
        RenderBufferUtils.drawEdges(poseStack, draw.getBuffer(LINES), lines, color, width);
    }
}
