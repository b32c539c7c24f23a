package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.photon.gui.editor.view.scene.SceneView;
import org.jetbrains.annotations.Nullable;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** A capture taken by a scenario's {@code screenshot(name)}, read back for its pixels and compared with another. */
public final class ScreenshotCompare {
    /** A rectangle of capture pixels: left and top inside, right and bottom outside. */
    public record Region(int left, int top, int right, int bottom) {}

    /** The pixels that differ between two captures inside a region. */
    public record Diff(int count, int sampled, @Nullable Region changed) {
        public double fraction() {
            return sampled == 0 ? 0 : (double) count / sampled;
        }

        /** The box of the changed pixels, printable. */
        public String box() {
            return changed == null ? "nothing" : "[" + changed.left() + "," + changed.top() + " – " + changed.right() + "," + changed.bottom() + "]";
        }
    }

    private final BufferedImage image;

    private ScreenshotCompare(BufferedImage image) {
        this.image = image;
    }

    /** The capture of that name from this scenario's output folder, or null if it was not taken. */
    @Nullable
    public static ScreenshotCompare load(TestContext ctx, String shotName) {
        var file = ctx.outDir().resolve(shotName + ".png");
        if (!Files.isRegularFile(file)) return null;
        try {
            var image = ImageIO.read(file.toFile());
            return image == null ? null : new ScreenshotCompare(image);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the capture " + file, e);
        }
    }

    /** The editor's scene view in capture pixels. */
    public static Region sceneViewport(TestContext ctx) {
        var view = ctx.query().type(SceneView.class).one().as(SceneView.class);
        float scale = UISurface.of(ctx.requireUI()).guiScale();
        return new Region(Math.round(view.getPositionX() * scale), Math.round(view.getPositionY() * scale),
                Math.round((view.getPositionX() + view.getSizeWidth()) * scale), Math.round((view.getPositionY() + view.getSizeHeight()) * scale));
    }

    /** The colour at a pixel as 0xRRGGBB; 0 outside the capture. */
    public int rgb(int x, int y) {
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) return 0;
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** The pixels of the region (clipped to both captures) where some channel differs by more than the threshold. */
    public Diff diff(ScreenshotCompare other, int threshold, Region region) {
        int left = Math.max(0, region.left()), top = Math.max(0, region.top());
        int right = Math.min(Math.min(image.getWidth(), other.image.getWidth()), region.right());
        int bottom = Math.min(Math.min(image.getHeight(), other.image.getHeight()), region.bottom());
        int count = 0, sampled = 0;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                sampled++;
                int a = rgb(x, y), b = other.rgb(x, y);
                boolean differs = false;
                for (int shift = 0; shift <= 16 && !differs; shift += 8) {
                    differs = Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > threshold;
                }
                if (!differs) continue;
                count++;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        return new Diff(count, sampled, count == 0 ? null : new Region(minX, minY, maxX + 1, maxY + 1));
    }
}
