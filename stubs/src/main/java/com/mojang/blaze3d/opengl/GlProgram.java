// Stand-in for a linked GL program.
package com.mojang.blaze3d.opengl;

public class GlProgram implements AutoCloseable {
    private final String label;
    private boolean closed;

    public GlProgram(String label) { this.label = label; }

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }

    @Override
    public String toString() { return "GlProgram[" + label + "]"; }
}
