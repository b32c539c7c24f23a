// Stand-in for the maker library's take options: the size, rate and poster frame of a recording's take. The
// stand-in writes no video; the options are only reported.
package com.lowdragmc.lowdraglib2.uitest;

public class TakeOptions {
    private int width = 1280, height = 720, fps = 30;
    private long posterMs;

    public TakeOptions size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public TakeOptions fps(int fps) {
        this.fps = fps;
        return this;
    }

    public TakeOptions poster(long ms) {
        this.posterMs = ms;
        return this;
    }

    @Override
    public String toString() {
        return width + "x" + height + " at " + fps + " fps, poster at " + posterMs + " ms";
    }
}
