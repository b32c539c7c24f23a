// Stand-in for the renderer's CPU-side image: ARGB pixels decoded from or written to a PNG.
package com.mojang.blaze3d.platform;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    private NativeImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** A blank (transparent) image. */
    public NativeImage(int width, int height, boolean useCalloc) {
        // The useCalloc flag is ignored here, so the array always starts zeroed, whereas the real
        // image given false leaves its native memory uninitialised.
        this(width, height, new int[width * height]);
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not a readable image");
        int w = image.getWidth(), h = image.getHeight();
        return new NativeImage(w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** Fills the rectangle with an ARGB colour. */
    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int row = y; row < y + height; row++) java.util.Arrays.fill(pixels, row * this.width + x, row * this.width + x + width, argb);
    }

    public void writeToFile(java.nio.file.Path file) throws IOException {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(image, "png", file.toFile());
    }

    @Override
    public void close() { pixels = null; }
}
