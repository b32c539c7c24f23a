// Stand-in for the maker library's scenario test context: what a step sees (the game, the open UI, state kept
// between steps), its checks and requires, the window input, and screenshots of what the GUI drew.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import org.jetbrains.annotations.Nullable;

import javax.imageio.ImageIO;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class TestContext {
    /** A require that did not hold: it ends the step. */
    public static class RequireFailed extends RuntimeException {
        public RequireFailed(String what) { super(what, null, false, false); }
    }

    /** One recorded check. */
    public record Check(String step, String label, boolean ok, @Nullable Object expected, @Nullable Object actual) {
        @Override
        public String toString() {
            return (ok ? "PASS " : "FAIL ") + label + (expected == null && actual == null ? "" : " (expected " + expected + ", actual " + actual + ")");
        }
    }

    private final Minecraft mc;
    private final String scenarioId;
    private final ScenarioOptions options;
    private final Consumer<String> out;
    private final Map<String, Object> state = new HashMap<>();
    private final List<Check> checks = new ArrayList<>();
    private final UIInput input;
    private static final long TICK_MS = 50;
    private long lastFrame;
    private String step = "";
    private boolean stepShown, repeat;

    TestContext(Minecraft mc, String scenarioId, ScenarioOptions options, Consumer<String> out) {
        this.mc = mc;
        this.scenarioId = scenarioId;
        this.options = options;
        this.out = out;
        this.input = new UIInput(this);
        UISurface.main().setGuiScale(options.guiScale());
    }

    // ---- checks ----

    /** Records a check and goes on. */
    public void check(String label, boolean ok, @Nullable Object expected, @Nullable Object actual) {
        var check = new Check(step, label, ok, expected, actual);
        checks.add(check);
        showStep();
        out.accept("    " + check);
    }

    public void check(String label, boolean ok) { check(label, ok, null, null); }

    /** Ends the step (and the run's steps) when false. */
    public void require(String label, boolean ok) {
        if (!ok) throw new RequireFailed(label);
    }

    void fail(String label, @Nullable Object expected, @Nullable Object actual) { check(label, false, expected, actual); }

    public List<Check> checks() { return checks; }

    // ---- state ----

    @SuppressWarnings("unchecked")
    public <T> T get(String key) { return (T) state.get(key); }

    public <T> T put(String key, T value) {
        state.put(key, value);
        return value;
    }

    public Map<String, Object> state() { return state; }

    // ---- the game ----

    public Minecraft mc() { return mc; }

    public LocalPlayer requirePlayer() {
        require("a player", mc.player != null);
        return mc.player;
    }

    @Nullable
    public ClientLevel level() { return mc.level; }

    /** The modular UI of the open screen, or null. */
    @Nullable
    ModularUI modularUI() { return mc.screen instanceof ModularUIScreen screen ? screen.modularUI : null; }

    public ModularUI requireUI() {
        var ui = modularUI();
        require("a modular UI is open", ui != null);
        return ui;
    }

    public UIQuery query() { return new UIQuery(this); }

    public UIInput input() { return input; }

    /** The element a selector names: {@code #id}, {@code .class}, else the text it shows. */
    UIElement select(String selector) {
        var query = query();
        if (selector.startsWith("#")) query.withId(selector.substring(1));
        else if (selector.startsWith(".")) query.withClass(selector.substring(1));
        else query.withText(selector);
        return query.visible().one().element();
    }

    // ---- the step ----

    void beginStep(String name) {
        step = name;
        stepShown = false;
        repeat = false;
    }

    String step() { return step; }

    private void showStep() {
        if (stepShown) return;
        stepShown = true;
        out.accept("  " + step);
    }

    /** Runs the current step again next frame. */
    public void repeat(String reason) { repeat = true; }

    boolean takeRepeat() {
        boolean again = repeat;
        repeat = false;
        return again;
    }

    public void log(String message) { out.accept("    log: " + message); }

    /** A field of the object, private or inherited, read by reflection. */
    @SuppressWarnings("unchecked")
    public <T> T getField(Object target, String field) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(field);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // the superclass may declare it
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read " + field + " of " + target.getClass().getName(), e);
            }
        }
        throw new IllegalArgumentException("No field " + field + " in " + target.getClass().getName());
    }

    /** Where this scenario's screenshots go: {@code <game dir>/ldlib2/uitest/<scenario>}. */
    public Path outDir() {
        Path dir = mc.gameDirectory.toPath().resolve("ldlib2").resolve("uitest").resolve(scenarioId.replace(':', '_'));
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    // ---- frames ----

    /**
     * One game tick and one frame, at the game's pace: 20 ticks a second, so timeouts in milliseconds mean what they
     * mean in the game (and two clicks a few frames apart are not a double click). Without a tick, the frame alone: what
     * passes between two actions.
     */
    void frame() { frame(true); }

    void frame(boolean tick) {
        long wait = lastFrame + TICK_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted", e);
            }
        }
        lastFrame = System.currentTimeMillis();
        if (tick) mc.runTick();
        mc.runFrame();
    }

    // ---- screenshots ----

    /** A PNG of the open screen as the GUI drew it: {@code <outDir>/<name>.png}. */
    public Path screenshot(String name) {
        return write(name, paint(), 0, 0, ModularUI.WIDTH, ModularUI.HEIGHT);
    }

    /** A PNG of what a surface shows: the screen for the game window's, else the OS window's UI at its own size. */
    public Path screenshotSurface(String name, UISurface surface) {
        var ui = surface.ui();
        if (ui == null) return screenshot(name);
        return write(name, paint(ui, ui::render, ui.width(), ui.height()), 0, 0, ui.width(), ui.height());
    }

    /** A PNG of the part of the screen the element covers. */
    public Path screenshotElement(String name, ElementRef ref) {
        var bounds = ElementBounds.of(ref.element());
        return write(name, paint(), bounds.x(), bounds.y(), bounds.width(), bounds.height());
    }

    /**
     * Draws the open screen into a recording GUI context, then paints what it recorded: the outline of every shown
     * element (the stand-in draws no text or sprites), then the filled rectangles in drawing order.
     */
    private BufferedImage paint() {
        var screen = mc.screen;
        return paint(modularUI(), screen == null ? null : graphics -> screen.render(graphics, 0, 0, 0), ModularUI.WIDTH, ModularUI.HEIGHT);
    }

    /** Paints what {@code draw} records, with the outlines of the UI's elements, over a GUI area of the size. */
    private BufferedImage paint(@Nullable ModularUI ui, @Nullable Consumer<GuiGraphics> draw, int width, int height) {
        int scale = options.guiScale();
        var image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        var g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (draw != null) {
            var graphics = new GuiGraphics();
            draw.accept(graphics);
            if (ui != null) {
                g.setColor(new Color(0x50, 0x50, 0x50));
                ui.getWindow().selfAndAllChildren().filter(UIElement::isDisplayed).forEach(e ->
                        g.drawRect(Math.round(e.getPositionX() * scale), Math.round(e.getPositionY() * scale),
                                Math.max(0, Math.round(e.getSizeWidth() * scale) - 1), Math.max(0, Math.round(e.getSizeHeight() * scale) - 1)));
            }
            g.setComposite(AlphaComposite.SrcOver);
            for (var fill : graphics.filled()) {
                g.setColor(new Color(fill.argb(), true));
                g.fillRect(Math.round(fill.x() * scale), Math.round(fill.y() * scale),
                        Math.round(fill.width() * scale), Math.round(fill.height() * scale));
            }
        }
        g.dispose();
        return image;
    }

    private Path write(String name, BufferedImage image, float x, float y, float width, float height) {
        int scale = options.guiScale();
        int left = Math.clamp(Math.round(x * scale), 0, image.getWidth() - 1), top = Math.clamp(Math.round(y * scale), 0, image.getHeight() - 1);
        int w = Math.clamp(Math.round(width * scale), 1, image.getWidth() - left), h = Math.clamp(Math.round(height * scale), 1, image.getHeight() - top);
        Path file = outDir().resolve(name + ".png");
        try {
            ImageIO.write(image.getSubimage(left, top, w, h), "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the screenshot " + file, e);
        }
        return file;
    }
}
