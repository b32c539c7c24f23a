// Stand-in for a vertex layout: a name and the bytes per vertex.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
    public enum IndexType {
        SHORT(2), INT(4);

        public final int bytes;

        IndexType(int bytes) { this.bytes = bytes; }
    }
}
