package com.lowdragmc.photon.uitest;

import com.lowdragmc.photon.client.render.PhotonPipelines;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Set;

/**
 * Classifies particle pipeline variants by the instancing path that draws them.
 */
final class DrawnVariants {

    private DrawnVariants() {
    }

    /** The shader define that selects the pipeline's variant, or an empty string if none matches. */
    static String of(RenderPipeline pipeline) {
        Set<String> defines = pipeline.getShaderDefines().flags();
        // Checked first, so PHOTON_CPU_DATA wins even when a variant flag is also present.
        if (defines.contains("PHOTON_CPU_DATA")) return "PHOTON_CPU_DATA";
        for (var variant : PhotonPipelines.InstancedVariant.values()) {
            // Only each variant's first define is tested. Enum order decides between several
            // matches.
            String flag = variant.defines.getFirst();
            if (defines.contains(flag)) return flag;
        }
        return "";
    }

    /** Kila pipelines, recognised by their location path. */
    static boolean isKila(RenderPipeline pipeline) {
        // The namespace is ignored; only the location path is compared.
        return pipeline.getLocation().getPath().startsWith("pipeline/kila_");
    }

    /** Custom shader and custom instanced pipelines, recognised by their location path. */
    static boolean isCustomShader(RenderPipeline pipeline) {
        String path = pipeline.getLocation().getPath();
        return path.startsWith("pipeline/custom_shader_") || path.startsWith("pipeline/custom_instanced_");
    }

    /** HDR particle pipelines, recognised by their location path. */
    static boolean isHdrParticle(RenderPipeline pipeline) {
        return pipeline.getLocation().getPath().startsWith("pipeline/hdr_particle");
    }
}
