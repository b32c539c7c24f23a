package com.lowdragmc.photon.client.gameobject.emitter.data.number.color;

import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;

/**
 * A constant HDR colour: RGB scaled by an intensity that may pass 1.
 */
public class HDRConstantColor implements IPersistedSerializable {
    @Persisted
    private float r = 1, g = 1, b = 1, a = 1;
    @Persisted
    private float intensity = 1;

    public HDRConstantColor() {
    }

    public HDRConstantColor(HDRColor color) {
        this.r = color.r();
        this.g = color.g();
        this.b = color.b();
        this.a = color.a();
        this.intensity = color.intensity();
    }

    public float r() {
        return r * intensity;
    }

    public float g() {
        return g * intensity;
    }

    public float b() {
        return b * intensity;
    }
}
