package com.lowdragmc.photon.client.light;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lights of the frame: lights added by code until removed, and those the playing effects submit while they
 * bake a frame. The fog volumes of the effects are gathered the same way.
 */
public final class PhotonLights {
    private static final List<DynamicLight> ADDED = new CopyOnWriteArrayList<>();
    private static final List<DynamicLight> SUBMITTED = new ArrayList<>();
    private static final List<DynamicLightRenderer.FogVolume> FOG = new ArrayList<>();
    private static List<DynamicLight> lastFrame = List.of();

    private PhotonLights() {}

    /** Lights {@code light} in every frame until {@link #remove}. */
    public static DynamicLight add(DynamicLight light) {
        ADDED.add(light);
        return light;
    }

    public static void remove(DynamicLight light) {
        ADDED.remove(light);
    }

    /** An effect's light for the frame being baked. */
    public static void submit(DynamicLight light) {
        SUBMITTED.add(light);
    }

    /** An effect's fog volume for the frame being baked. */
    public static void submit(DynamicLightRenderer.FogVolume fog) {
        FOG.add(fog);
    }

    /** The lights of the frame being drawn. */
    public static List<DynamicLight> frame() {
        if (SUBMITTED.isEmpty()) return List.copyOf(ADDED);
        var all = new ArrayList<DynamicLight>(ADDED);
        all.addAll(SUBMITTED);
        return all;
    }

    static List<DynamicLightRenderer.FogVolume> fog() {
        return FOG;
    }

    /** The lights the last finished frame was drawn with. */
    public static List<DynamicLight> lastFrame() {
        return lastFrame;
    }

    /** The frame's end: its lights become the last frame's, and the effects submit anew in the next. */
    public static void endFrame() {
        lastFrame = frame();
        SUBMITTED.clear();
        FOG.clear();
    }
}
