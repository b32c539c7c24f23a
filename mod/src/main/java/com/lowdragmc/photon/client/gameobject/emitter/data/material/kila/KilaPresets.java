/*
 * Ready-made Kila materials as enum constants, each holding a packed colour, the geometry it
 * targets and whether it takes world light. create() builds a new KilaMaterial on every call, so
 * results never share state. The Kila configurator's preset picker serializes that result and
 * loads it over the material being edited.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;

/**
 * Ready-made Kila materials, each for the geometry it is meant for.
 */
public enum KilaPresets {
    FIRE(0xFFFF8A2A, Target.BILLBOARD, false),
    JET_EXHAUST(0xFF7FB8FF, Target.MESH, false),
    SMOKE(0xB0606060, Target.BILLBOARD, true),
    LIGHTNING(0xFFC8D8FF, Target.BILLBOARD, false),
    PORTAL(0xFFB04CFF, Target.MESH, false),
    HEAT_HAZE(0x40FFFFFF, Target.BILLBOARD, false),
    CHARGE_ORB(0xFF5CE1FF, Target.MESH, false),
    SHOCKWAVE(0xC0FFFFFF, Target.MESH, false),
    SPARKS(0xFFFFD060, Target.BILLBOARD, false),
    GLOW(0xFFFFFFFF, Target.BILLBOARD, false),
    MAGIC_CIRCLE(0xFF8F6BFF, Target.MESH, false),
    ENERGY_SHIELD(0x8066CCFF, Target.MESH, true),
    TOON_FIRE(0xFFFF6A00, Target.BILLBOARD, false),
    GROUND_CIRCLE(0xFFFFE08A, Target.MESH, false),
    CAUSTICS(0x8099E6FF, Target.MESH, false),
    HOLOGRAM(0xA040FFD0, Target.MESH, false);

    /** The geometry a preset is drawn on. */
    public enum Target { BILLBOARD, MESH }

    private final int color;
    private final Target target;
    private final boolean worldLight;

    KilaPresets(int color, Target target, boolean worldLight) {
        this.color = color;
        this.target = target;
        this.worldLight = worldLight;
    }

    public IMaterial create() {
        var material = new KilaMaterial();
        // The int packs alpha, red, green and blue from high byte to low. Alpha uses >>> so that a
        // top byte above 0x7F does not come out negative. SMOKE 0xB0606060 gives alpha 176/255 ≈
        // 0.69, and 96/255 ≈ 0.38 for each of red, green and blue, at intensity 1.
        material.color = new HDRColor((color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f, 1);
        material.worldLight = worldLight;
        // heat haze bends what is behind it
        material.screenStack = this == HEAT_HAZE;
        return material;
    }

    public Target target() {
        return target;
    }
}
