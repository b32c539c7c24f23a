package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import net.minecraft.resources.Identifier;

/**
 * A texture slot of a Kila material: the texture and how it is sampled.
 */
public class KilaTexture implements IPersistedSerializable {
    /** How coordinates outside 0..1 are taken. */
    public enum Wrap {
        REPEAT, MIRROR, CLAMP;

        /** The wrap a sampler does: mirroring is done by the shader over a repeating sampler. */
        public Wrap sampled() {
            return this == MIRROR ? REPEAT : this;
        }
    }

    @Persisted
    public Identifier texture = KilaTextures.WHITE;
    @Persisted
    public boolean nearest;
    @Persisted
    public Wrap wrapU = Wrap.REPEAT;
    @Persisted
    public Wrap wrapV = Wrap.REPEAT;

    /** Procedural noise the shader makes in place of the texture. */
    public enum Noise { GRADIENT, VALUE, CELLULAR }

    /** The noise drawn instead of the texture, or null for the texture. */
    @Persisted
    @org.jetbrains.annotations.Nullable
    public Noise noise;
    @Persisted
    public float noiseScale = 1;
    /** How far the coordinates move a second, in U and V. */
    @Persisted
    public float scrollU, scrollV;

    public void noise(Noise noise, float scale) {
        this.noise = noise;
        this.noiseScale = scale;
    }

    public void scroll(float u, float v) {
        this.scrollU = u;
        this.scrollV = v;
    }
}
