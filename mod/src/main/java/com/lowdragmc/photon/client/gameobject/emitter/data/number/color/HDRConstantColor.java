package com.lowdragmc.photon.client.gameobject.emitter.data.number.color;

import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;

/**
 * A constant HDR colour: an ARGB colour scaled by an intensity that may pass 1.
 */
public class HDRConstantColor implements IPersistedSerializable {
    @Persisted
    private int color = 0xFFFFFFFF;
    @Persisted
    private float intensity = 1;

    public HDRConstantColor() {
    }

    public HDRConstantColor(HDRColor color) {
        this.color = color.argb();
        this.intensity = color.intensity();
    }

    public float r() {
        return (color >> 16 & 0xFF) / 255f * intensity;
    }

    public float g() {
        return (color >> 8 & 0xFF) / 255f * intensity;
    }

    public float b() {
        return (color & 0xFF) / 255f * intensity;
    }
}
