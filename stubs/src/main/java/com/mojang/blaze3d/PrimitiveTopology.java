// Stand-in for the renderer's primitive topologies: how many vertices a primitive takes, and the indices it is drawn with.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    LINES(2, 2), TRIANGLES(3, 3), QUADS(4, 6);

    public final int primitiveLength;
    public final int primitiveIndices;

    PrimitiveTopology(int primitiveLength, int primitiveIndices) {
        this.primitiveLength = primitiveLength;
        this.primitiveIndices = primitiveIndices;
    }

    /** Indices drawn for a vertex count. */
    public int indexCount(int vertices) { return vertices / primitiveLength * primitiveIndices; }
}
