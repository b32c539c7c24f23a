package com.lowdragmc.photon.client.collision;

import org.jetbrains.annotations.Nullable;

/** Supplies block and fluid collision boxes for a query region. */
public interface BlockBoxSource {

    int BLOCKS = 1;
    int FLUIDS = 2;

    /**
     * Collects the boxes of the requested kinds ({@link #BLOCKS} and/or {@link #FLUIDS}) for the query box
     * into {@code out}.
     */
    boolean collect(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                    int what, @Nullable BlockFilter filter, BoxBuffer out);
}
