// Stand-in for the maker library's scenario builder: the steps of a scenario, in declaration order, and its
// teardowns. ScenarioRunner runs them one at a time with a frame in between.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class ScenarioBuilder {
    private static final int DRAG_STEPS = 8;

    /** One action: attempted, with a frame between attempts, until it is done or its time is up. */
    abstract static class Action {
        final String name;
        /** How long it may take; 0 for the options' default. */
        long timeoutMs;
        /** Whether it polls (a wait): failures while polling only count at the timeout. */
        boolean polls;

        Action(String name) { this.name = name; }

        /** True when done; false to be attempted again after a frame. */
        abstract boolean attempt(TestContext ctx);
    }

    final List<Action> actions = new ArrayList<>();
    final List<Action> teardowns = new ArrayList<>();
    private String prefix = "";
    private long nextTimeout;

    private ScenarioBuilder add(List<Action> to, Action action) {
        to.add(action);
        return this;
    }

    private ScenarioBuilder run(String name, Consumer<TestContext> body) {
        return add(actions, new Action(prefix + name) {
            @Override
            boolean attempt(TestContext ctx) {
                body.accept(ctx);
                return !ctx.takeRepeat();
            }
        });
    }

    private ScenarioBuilder await(String name, Predicate<TestContext> until) {
        var action = new Action(prefix + name) {
            @Override
            boolean attempt(TestContext ctx) { return until.test(ctx); }
        };
        action.polls = true;
        action.timeoutMs = nextTimeout;
        nextTimeout = 0;
        return add(actions, action);
    }

    private ScenarioBuilder elapse(String name, long ms) {
        return add(actions, new Action(prefix + name) {
            long start = -1;

            @Override
            boolean attempt(TestContext ctx) {
                if (start < 0) start = System.currentTimeMillis();
                return System.currentTimeMillis() - start >= ms;
            }
        });
    }

    // ---- steps and waits ----

    public ScenarioBuilder step(String name, Consumer<TestContext> body) { return run(name, body); }

    /** Polls every frame until true; fails at the timeout. */
    public ScenarioBuilder waitUntil(String name, Predicate<TestContext> until) { return await(name, until); }

    /** The timeout of the next wait. */
    public ScenarioBuilder timeoutMs(long ms) {
        nextTimeout = ms;
        return this;
    }

    public ScenarioBuilder check(String label, Predicate<TestContext> ok) {
        return run(label, ctx -> ctx.check(label, ok.test(ctx)));
    }

    public ScenarioBuilder group(String name, Consumer<ScenarioBuilder> body) {
        String outer = prefix;
        prefix = outer + name + " › ";
        try {
            body.accept(this);
        } finally {
            prefix = outer;
        }
        return this;
    }

    // ---- time ----

    /** Frames, each a game tick and a frame. */
    public ScenarioBuilder frames(int count) {
        return run(count + " frames", ctx -> {
            for (int i = 0; i < count; i++) ctx.frame();
        });
    }

    /** Game ticks (the server, then the client), each followed by a frame. */
    public ScenarioBuilder ticks(int count) {
        return run(count + " ticks", ctx -> {
            for (int i = 0; i < count; i++) ctx.frame();
        });
    }

    /** Ticks of the integrated server alone. */
    public ScenarioBuilder serverTicks(int count) {
        return run(count + " server ticks", ctx -> {
            for (int i = 0; i < count; i++) ctx.mc().getSingleplayerServer().tickServer();
        });
    }

    /** A real-time pause, frames running. */
    public ScenarioBuilder hold(long ms) { return elapse("hold " + ms + " ms", ms); }

    // ---- the server ----

    private Action onServer(String name, Consumer<ServerContext> body) {
        return new Action(prefix + name) {
            boolean queued, done;
            RuntimeException failure;

            @Override
            boolean attempt(TestContext ctx) {
                if (!queued) {
                    queued = true;
                    var server = ctx.mc().getSingleplayerServer();
                    server.execute(() -> {
                        try {
                            body.accept(new ServerContext(server));
                        } catch (RuntimeException e) {
                            failure = e;
                        } finally {
                            done = true;
                        }
                    });
                    return false;
                }
                if (failure != null) throw failure;
                return done;
            }
        };
    }

    /** Runs on the integrated server, in its next tick. */
    public ScenarioBuilder server(String name, Consumer<ServerContext> body) { return add(actions, onServer(name, body)); }

    // ---- teardowns ----

    /** Always runs at the end, even after a failure, in declaration order. */
    public ScenarioBuilder teardown(String name, Consumer<TestContext> body) {
        return add(teardowns, new Action(name) {
            @Override
            boolean attempt(TestContext ctx) {
                body.accept(ctx);
                return true;
            }
        });
    }

    public ScenarioBuilder teardownServer(String name, Consumer<ServerContext> body) { return add(teardowns, onServer(name, body)); }

    // ---- screens ----

    /** Shows the modular UI as the game's screen. */
    public ScenarioBuilder openModularUI(String name, Function<TestContext, ModularUI> ui) {
        return run("open " + name, ctx -> ctx.mc().setScreen(new ModularUIScreen(ui.apply(ctx), Component.literal(name))));
    }

    public ScenarioBuilder awaitScreen(Class<? extends Screen> type) {
        return await("a " + type.getSimpleName() + " is open", ctx -> type.isInstance(ctx.mc().screen));
    }

    public ScenarioBuilder awaitModularUI() {
        return await("a modular UI is open", ctx -> ctx.modularUI() != null);
    }

    // ---- screenshots ----

    public ScenarioBuilder screenshot(String name) { return run("screenshot " + name, ctx -> ctx.screenshot(name)); }

    public ScenarioBuilder screenshotSurface(String name, Function<TestContext, UISurface> surface) {
        return run("screenshot " + name, ctx -> ctx.screenshotSurface(name, surface.apply(ctx)));
    }

    // ---- input ----

    private static float[] center(UIElement element) {
        var bounds = ElementBounds.of(element);
        return new float[]{bounds.centerX(), bounds.centerY()};
    }

    /** A press and release at the element's centre. */
    public ScenarioBuilder click(String label, Function<TestContext, UIElement> element, int button) {
        return run("click " + label, ctx -> {
            var at = center(element.apply(ctx));
            ctx.input().click(at[0], at[1], button);
        });
    }

    public ScenarioBuilder click(String selector) { return click(selector, ctx -> ctx.select(selector), 0); }

    public ScenarioBuilder clickAt(String label, Function<TestContext, float[]> point, int button) {
        return run("click " + label, ctx -> {
            var at = point.apply(ctx);
            ctx.input().click(at[0], at[1], button);
        });
    }

    public ScenarioBuilder doubleClick(String selector) {
        return run("double-click " + selector, ctx -> {
            var at = center(ctx.select(selector));
            ctx.input().click(at[0], at[1], 0);
            ctx.input().click(at[0], at[1], 0);
        });
    }

    /** The pointer over the element's centre, no button held. */
    public ScenarioBuilder hover(String label, Function<TestContext, UIElement> element) {
        return run("hover " + label, ctx -> {
            var at = center(element.apply(ctx));
            ctx.input().moveTo(at[0], at[1]);
        });
    }

    /** Pressed at the element's centre, moved to the point in steps, released there. */
    public ScenarioBuilder drag(String label, Function<TestContext, UIElement> from, Function<TestContext, float[]> to) {
        return run("drag " + label, ctx -> {
            var start = center(from.apply(ctx));
            var end = to.apply(ctx);
            ctx.input().mouseDown(start[0], start[1], 0);
            for (int i = 1; i <= DRAG_STEPS; i++) {
                ctx.input().dragTo(start[0] + (end[0] - start[0]) * i / DRAG_STEPS, start[1] + (end[1] - start[1]) * i / DRAG_STEPS, 0);
            }
            ctx.input().mouseUp(end[0], end[1], 0);
        });
    }

    public ScenarioBuilder drag(String fromSelector, String toSelector) {
        return drag(fromSelector + " to " + toSelector, ctx -> ctx.select(fromSelector), ctx -> center(ctx.select(toSelector)));
    }

    public ScenarioBuilder focus(String selector) {
        return run("focus " + selector, ctx -> ctx.requireUI().requestFocus(ctx.select(selector)));
    }

    /** Focuses the element and types the text; a line break commits (Enter). */
    public ScenarioBuilder typeInto(String selector, String text) {
        return run("type into " + selector, ctx -> {
            ctx.requireUI().requestFocus(ctx.select(selector));
            ctx.input().type(text);
        });
    }

    public ScenarioBuilder type(String text) { return run("type", ctx -> ctx.input().type(text)); }

    public ScenarioBuilder key(int key) { return key(key, 0); }

    /** A key press with modifiers (1 Shift, 2 Ctrl, 4 Alt). */
    public ScenarioBuilder key(int key, int modifiers) { return run("key " + key, ctx -> ctx.input().key(key, modifiers)); }

    // ---- recordings ----

    /** A take: its steps run in place; the stand-in films nothing. */
    public ScenarioBuilder take(String name, Consumer<TakeOptions> options, Consumer<ScenarioBuilder> body) {
        var take = new TakeOptions();
        options.accept(take);
        run("take " + name, ctx -> ctx.log("take " + name + " (" + take + "): no video is written"));
        return group(name, body);
    }

    public ScenarioBuilder caption(String text) { return run("caption", ctx -> { if (!text.isEmpty()) ctx.log("caption: " + text); }); }

    public ScenarioBuilder caption(String lang, String text) {
        return run("caption " + lang, ctx -> { if (!text.isEmpty()) ctx.log("caption [" + lang + "]: " + text); });
    }

    /** The camera's zoom onto a rectangle over the time given (nothing is filmed). */
    public ScenarioBuilder zoomTo(String label, Function<TestContext, float[]> rect, long ms) {
        run("zoom to " + label, ctx -> {
            var r = rect.apply(ctx);
            ctx.log("zoom to " + label + " " + java.util.Arrays.toString(r));
        });
        return elapse("zooming", ms);
    }

    public ScenarioBuilder zoomOut(long ms) { return elapse("zoom out", ms); }
}
