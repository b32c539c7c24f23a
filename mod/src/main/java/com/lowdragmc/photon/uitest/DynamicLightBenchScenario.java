package com.lowdragmc.photon.uitest;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.util.Arrays;
import java.util.Locale;

/** The statistics the benchmarks print: percentiles of their samples. */
final class DynamicLightBenchScenario {
    private DynamicLightBenchScenario() {}

    /** "median / p95" of the samples, "-" without any. */
    static String stat(DoubleArrayList samples) {
        if (samples.isEmpty()) return "-";
        return String.format(Locale.ROOT, "%.2f / %.2f", percentile(samples, 0.5), percentile(samples, 0.95));
    }

    /** The sample at the quantile q (0 to 1), by the nearest rank; NaN without samples. */
    static double percentile(DoubleArrayList samples, double q) {
        if (samples.isEmpty()) return Double.NaN;
        double[] sorted = samples.toDoubleArray();
        Arrays.sort(sorted);
        int rank = (int) Math.ceil(q * sorted.length);
        return sorted[Math.clamp(rank - 1, 0, sorted.length - 1)];
    }
}
