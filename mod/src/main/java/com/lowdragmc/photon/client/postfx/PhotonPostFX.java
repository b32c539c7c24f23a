package com.lowdragmc.photon.client.postfx;

import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.render.PhotonBloom;
import com.lowdragmc.photon.client.render.PhotonRenderOutput;

/**
 * The frame's post effects, run over the world once the particles are drawn: bloom, when an effect drawn in the
 * frame asked for it and the config's {@code enableBloom} lets it.
 */
public final class PhotonPostFX {
    private static boolean bloom;

    private PhotonPostFX() {}

    /** An effect of the frame being baked glows. */
    public static void requestBloom() {
        bloom = true;
    }

    /** Whether the frame has post effects to run, even with no effect drawn in the last stage. */
    public static boolean wantsStandaloneExecution() {
        return bloom && PhotonConfig.INSTANCE.enableBloom.get();
    }

    /** Runs the post effects over the current output. */
    public static void onLevelStageAfterParticles() {
        var color = PhotonRenderOutput.color();
        if (!wantsStandaloneExecution() || color == null) return;
        PhotonBloom.acquire(color.texture().getWidth(0), color.texture().getHeight(0)).run(color);
    }

    /** The frame's end: the next frame's effects ask anew. */
    public static void endFrame() {
        bloom = false;
    }
}
