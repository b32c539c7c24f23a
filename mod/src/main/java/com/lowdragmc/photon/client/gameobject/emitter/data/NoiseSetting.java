package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;

/**
 * Pushes each particle along a smooth noise field: each tick it moves by {@code strength} (blocks a tick, over its
 * normalised age) times the field at its position scaled by {@code frequency}, drifting with its age.
 */
@Getter
@Setter
public class NoiseSetting extends ToggleGroup {
    @Persisted
    private float frequency = 1;
    @Persisted
    private NumberFunction strength = NumberFunction.constant(0.1f);

    /** The field at a point, one value in [-1, 1] per axis. */
    public static float[] sample(float x, float y, float z) {
        return new float[]{noise(x, y, z, 0), noise(x, y, z, 1), noise(x, y, z, 2)};
    }

    /** Smooth value noise: lattice values in [-1, 1] blended with a smoothstep. */
    private static float noise(float x, float y, float z, int channel) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        float fx = smooth(x - ix), fy = smooth(y - iy), fz = smooth(z - iz);
        float result = 0;
        for (int corner = 0; corner < 8; corner++) {
            int dx = corner & 1, dy = corner >> 1 & 1, dz = corner >> 2 & 1;
            float weight = (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
            result += weight * lattice(ix + dx, iy + dy, iz + dz, channel);
        }
        return result;
    }

    private static float smooth(float t) {
        return t * t * (3 - 2 * t);
    }

    private static float lattice(int x, int y, int z, int channel) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L ^ channel * 0x27D4EB2F165667C5L;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 40) / (float) (1L << 23) - 1;
    }
}
