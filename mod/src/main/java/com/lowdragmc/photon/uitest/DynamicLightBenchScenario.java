package com.lowdragmc.photon.uitest;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

/**
 * The statistics the bench scenarios print; the dynamic-light bench itself is not here.
 */
final class DynamicLightBenchScenario {
    private DynamicLightBenchScenario() {}

    /** The value below which the share {@code q} (0 to 1) of the values lie, nearest rank; 0 for none. */
    static double percentile(DoubleArrayList values, double q) {
        if (values.isEmpty()) return 0;
        var sorted = values.toDoubleArray();
        java.util.Arrays.sort(sorted);
        int rank = (int) Math.ceil(q * sorted.length) - 1;
        return sorted[Math.clamp(rank, 0, sorted.length - 1)];
    }
}
