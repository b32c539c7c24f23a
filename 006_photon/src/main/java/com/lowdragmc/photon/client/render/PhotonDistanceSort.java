package com.lowdragmc.photon.client.render;

import java.util.Arrays;

/**
 * Sorts particle distances back to front without a comparator. Each distance's
 * raw float bits go into the high half of a long and the inverted index into
 * the low half, so a single primitive sort orders the distances and breaks
 * ties by index.
 */
public final class PhotonDistanceSort {

    private static final class Scratch {
        float[] keys = new float[0];
        long[] packed = new long[0];
        int[] order = new int[0];
    }

    // per thread, so concurrent callers never share buffers
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private PhotonDistanceSort() {}

    /**
     * The buffer for the caller's distances. Reused between calls.
     */
    public static float[] keys(int count) {
        var scratch = SCRATCH.get();
        if (scratch.keys.length < count) {
            scratch.keys = new float[Math.max(count, scratch.keys.length * 2)];
        }
        return scratch.keys;
    }

    /**
     * Indices into the keys from farthest to nearest - the back-to-front
     * painter's order, and ties broken by lower index first. Reused between
     * calls, so read it before sorting again.
     */
    public static int[] farToNear(int count) {
        var scratch = SCRATCH.get();
        if (scratch.packed.length < count) {
            scratch.packed = new long[Math.max(count, scratch.packed.length * 2)];
        }
        var keys = scratch.keys;
        var packed = scratch.packed;
        for (int i = 0; i < count; i++) {
            packed[i] = ((long) Float.floatToRawIntBits(keys[i])) << 32 | (0xFFFFFFFFL - i);
        }
        Arrays.sort(packed, 0, count);
        if (scratch.order.length < count) {
            scratch.order = new int[Math.max(count, scratch.order.length * 2)];
        }
        var order = scratch.order;
        // farthest sorts last; the low half is inverted, so reading from the
        // end gives the lower index first among equal distances
        for (int i = 0; i < count; i++) {
            order[i] = (int) (0xFFFFFFFFL - (packed[count - 1 - i] & 0xFFFFFFFFL));
        }
        return order;
    }
}
