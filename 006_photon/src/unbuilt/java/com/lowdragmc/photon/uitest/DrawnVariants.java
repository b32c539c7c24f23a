package com.lowdragmc.photon.uitest;

import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import lombok.experimental.UtilityClass;

import java.util.Set;

/// Which instanced variant a pipeline draws, read from its shader defines, not its name.
@UtilityClass
class DrawnVariants {

    /// The CPU data define, else the first define of the first instanced variant the pipeline carries, else "".
    String of(RenderPipeline pipeline) {
        Set<String> flags = pipeline.getShaderDefines().flags();
        if (flags.contains("PHOTON_CPU_DATA")) {
            return "PHOTON_CPU_DATA";
        }
        for (PhotonPipelines.InstancedVariant variant : PhotonPipelines.InstancedVariant.values()) {
            var selector = variant.defines.getFirst();
            if (flags.contains(selector)) {
                return selector;
            }
        }
        return "";
    }

    /// Whether the pipeline is one of the KILA pipelines, judged by its location.
    boolean isKila(RenderPipeline pipeline) {
        return pipeline.getLocation().getPath().startsWith("pipeline/kila_");
    }

    /// Whether the pipeline belongs to a custom shader, plain or instanced.
    boolean isCustomShader(RenderPipeline pipeline) {
        String path = pipeline.getLocation().getPath();
        return path.startsWith("pipeline/custom_shader_")
                || path.startsWith("pipeline/custom_instanced_");
    }

    boolean isHdrParticle(RenderPipeline pipeline) {
        return pipeline.getLocation().getPath().startsWith("pipeline/hdr_particle");
    }
}
