package com.lowdragmc.photon.client.render;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

/**
 * Counts of Photon's render work, one sample a frame while {@link #recording}: draws, pipeline binds, render
 * passes, kilobytes uploaded, and the milliseconds of its CPU stages. GPU times are only sampled where the device
 * can time its work; the stand-in renderer cannot, so {@link #GPU_MS} stays empty here.
 */
public final class PhotonRenderStats {
    /** Photon's CPU stages of a frame. */
    public enum Cpu { TICK, EXTRACT, PREPARE, RECORD }

    public static boolean recording;
    public static final DoubleArrayList DRAWS = new DoubleArrayList(), BINDS = new DoubleArrayList(),
            PASSES = new DoubleArrayList(), UPLOAD_KB = new DoubleArrayList(), GPU_MS = new DoubleArrayList();
    public static final DoubleArrayList[] CPU_MS = new DoubleArrayList[Cpu.values().length];

    static {
        for (int i = 0; i < CPU_MS.length; i++) CPU_MS[i] = new DoubleArrayList();
    }

    private static int draws, binds, passes;
    private static long uploadBytes;
    private static final long[] cpuNanos = new long[Cpu.values().length];

    private PhotonRenderStats() {}

    /** Drops every sample. */
    public static void clear() {
        for (var list : new DoubleArrayList[]{DRAWS, BINDS, PASSES, UPLOAD_KB, GPU_MS}) list.clear();
        for (var list : CPU_MS) list.clear();
    }

    static void pass() {
        passes++;
    }

    static void bind() {
        binds++;
    }

    static void draw() {
        draws++;
    }

    static void upload(long bytes) {
        uploadBytes += bytes;
    }

    /** Adds the time since {@code startNanos} to a stage of this frame. */
    public static void cpu(Cpu stage, long startNanos) {
        cpuNanos[stage.ordinal()] += System.nanoTime() - startNanos;
    }

    /** The frame's end: its counts become a sample while recording, and start again from zero. */
    static void endFrame() {
        if (recording) {
            DRAWS.add(draws);
            BINDS.add(binds);
            PASSES.add(passes);
            UPLOAD_KB.add(uploadBytes / 1024D);
            for (int i = 0; i < CPU_MS.length; i++) CPU_MS[i].add(cpuNanos[i] / 1_000_000D);
        }
        draws = binds = passes = 0;
        uploadBytes = 0;
        java.util.Arrays.fill(cpuNanos, 0);
    }
}
