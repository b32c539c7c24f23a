// Stand-in for a linked GL program.
package com.mojang.blaze3d.opengl;

public class GlProgram implements AutoCloseable {
    private final String label;
    private boolean closed;

    public GlProgram(String label) { this.label = label; }

    private static final java.util.concurrent.atomic.AtomicInteger IDS = new java.util.concurrent.atomic.AtomicInteger();
    private final int programId = IDS.incrementAndGet();

    /** The program's GL name. */
    public int getProgramId() { return programId; }

    /** The program's active uniforms by name: none here, as the stand-in links no GLSL. */
    public java.util.Map<String, Object> getUniforms() { return java.util.Map.of(); }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }

    @Override
    public String toString() { return "GlProgram[" + label + "]"; }
}
