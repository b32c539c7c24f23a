package com.lowdragmc.photon.client.collision;

import java.util.Arrays;

/**
 * A reusable scratch of block/fluid collision boxes, stored in flat arrays that grow on demand and are
 * reused after {@link #clear()}.
 */
public final class BoxBuffer {

    public static final byte BLOCK = 0;
    public static final byte FLUID = 1;

    /** Box coordinates, 6 doubles per box: minX,minY,minZ,maxX,maxY,maxZ. */
    double[] boxes = new double[64 * 6];
    /** {@link #BLOCK} or {@link #FLUID}, one per box. */
    byte[] kinds = new byte[64];
    /** A key per box. */
    long[] keys = new long[64];
    /** An arbitrary payload per box. */
    Object[] payloads = new Object[64];
    int size;

    private static final int SECTION_SLOTS = 64;
    final long[] sectionKeys = new long[SECTION_SLOTS];
    final SectionSnapshot[] sectionValues = new SectionSnapshot[SECTION_SLOTS];
    private long sectionWorld;
    private int sectionVersion;

    /** Binds the snapshot cache to a world and version, dropping the cached entries when either changes. */
    void useSectionCache(CollisionWorld world, int version) {
        if (sectionWorld != world.id || sectionVersion != version) {
            java.util.Arrays.fill(sectionValues, null);
            sectionWorld = world.id;
            sectionVersion = version;
        }
    }

    /** The cache slot for a packed section key. */
    static int sectionSlot(long key) {
        return (int) ((key * 0x9E3779B97F4A7C15L) >>> 58); // 64 slots = top 6 bits
    }

    public void clear() {
        size = 0;
    }

    public void add(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                    byte kind, long key, Object payload) {
        if (size == kinds.length) {
            int newCap = size * 2;
            boxes = Arrays.copyOf(boxes, newCap * 6);
            kinds = Arrays.copyOf(kinds, newCap);
            keys = Arrays.copyOf(keys, newCap);
            payloads = Arrays.copyOf(payloads, newCap);
        }
        int o = size * 6;
        boxes[o] = minX;
        boxes[o + 1] = minY;
        boxes[o + 2] = minZ;
        boxes[o + 3] = maxX;
        boxes[o + 4] = maxY;
        boxes[o + 5] = maxZ;
        kinds[size] = kind;
        keys[size] = key;
        payloads[size] = payload;
        size++;
    }
}
