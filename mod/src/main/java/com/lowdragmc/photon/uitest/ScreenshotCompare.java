package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.photon.gui.editor.FXEditor;

import org.jetbrains.annotations.Nullable;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A capture a scenario took with {@code screenshot(name)}, read back for its pixels: regions, means and differences
 * between two captures.
 */
final class ScreenshotCompare {
    /** A rectangle of capture pixels, right and bottom exclusive. */
    record Region(int left, int top, int right, int bottom) {
        int area() { return Math.max(0, right - left) * Math.max(0, bottom - top); }
    }

    /** The pixels of a region that differ between two captures. */
    record Diff(int count, int total, @Nullable Region changed) {
        double fraction() { return total == 0 ? 0 : (double) count / total; }

        String box() { return changed == null ? "none" : changed.toString(); }
    }

    private final BufferedImage image;

    private ScreenshotCompare(BufferedImage image) {
        this.image = image;
    }

    /** The capture the scenario saved under that name, or null when there is none. */
    @Nullable
    static ScreenshotCompare load(TestContext ctx, String name) {
        var file = ctx.outDir().resolve(name + ".png");
        if (!Files.isRegularFile(file)) return null;
        try {
            var image = ImageIO.read(file.toFile());
            return image == null ? null : new ScreenshotCompare(image);
        } catch (IOException e) {
            ctx.log("cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** The editor's scene view, in capture pixels (the window's GUI scale). */
    static Region sceneViewport(TestContext ctx) {
        var editor = ctx.query().type(FXEditor.class).one().as(FXEditor.class);
        var bounds = ElementBounds.of(editor.sceneView);
        int scale = ctx.mc().getWindow().getGuiScale();
        return new Region(Math.round(bounds.x() * scale), Math.round(bounds.y() * scale),
                Math.round((bounds.x() + bounds.width()) * scale), Math.round((bounds.y() + bounds.height()) * scale));
    }

    int width() { return image.getWidth(); }

    int height() { return image.getHeight(); }

    Region whole() { return new Region(0, 0, width(), height()); }

    boolean sameSizeAs(ScreenshotCompare other) { return width() == other.width() && height() == other.height(); }

    /** The pixel as 0xRRGGBB; black outside the capture. */
    int rgb(int x, int y) {
        if (x < 0 || y < 0 || x >= width() || y >= height()) return 0;
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    private Region clip(Region region) {
        return new Region(Math.max(0, region.left()), Math.max(0, region.top()),
                Math.min(width(), region.right()), Math.min(height(), region.bottom()));
    }

    /** The mean red, green and blue of the region, 0 to 255. */
    double[] mean(Region region) {
        var r = clip(region);
        double[] sum = new double[3];
        int n = 0;
        for (int y = r.top(); y < r.bottom(); y++)
            for (int x = r.left(); x < r.right(); x++) {
                int c = rgb(x, y);
                sum[0] += (c >> 16) & 0xFF;
                sum[1] += (c >> 8) & 0xFF;
                sum[2] += c & 0xFF;
                n++;
            }
        if (n > 0) for (int i = 0; i < 3; i++) sum[i] /= n;
        return sum;
    }

    /** The pixels of the region where a channel differs from the other capture's by more than the threshold. */
    Diff diff(ScreenshotCompare other, int threshold, Region region) {
        var r = clip(region);
        int count = 0, total = 0;
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = r.top(); y < r.bottom(); y++)
            for (int x = r.left(); x < r.right(); x++) {
                total++;
                int a = rgb(x, y), b = other.rgb(x, y);
                if (channelDelta(a, b) > threshold) {
                    count++;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        return new Diff(count, total, count == 0 ? null : new Region(left, top, right, bottom));
    }

    /** The pixels of the region darker than the base capture by more than the tolerance (in brightness). */
    int darkerThan(ScreenshotCompare base, int tolerance, Region region) {
        var r = clip(region);
        int count = 0;
        for (int y = r.top(); y < r.bottom(); y++)
            for (int x = r.left(); x < r.right(); x++)
                if (luma(base.rgb(x, y)) - luma(rgb(x, y)) > tolerance) count++;
        return count;
    }

    private static int channelDelta(int a, int b) {
        int d = 0;
        for (int shift = 0; shift <= 16; shift += 8) d = Math.max(d, Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)));
        return d;
    }

    private static double luma(int c) {
        return 0.2126 * ((c >> 16) & 0xFF) + 0.7152 * ((c >> 8) & 0xFF) + 0.0722 * (c & 0xFF);
    }
}
