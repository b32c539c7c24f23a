// Stand-in for the maker library's scenario runner: the registries of scenarios and recordings (filled by the
// @LDLRegisterClient scan in a development run), the run of one in the running game, and the console line
// "scenario list | scenario <id>".
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.registry.LDLRegistry;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class ScenarioRunner {
    public static final LDLRegistry<Class<?>> SCENARIOS = new LDLRegistry<>("ldlib2:ui_scenario");
    public static final LDLRegistry<Class<?>> RECORDINGS = new LDLRegistry<>("ldlib2:ui_recording");

    /** The outcome of a run. */
    public record Result(String id, List<TestContext.Check> checks, @Nullable String endedAt, long millis) {
        public boolean passed() { return checks.stream().allMatch(TestContext.Check::ok); }

        public List<TestContext.Check> failures() { return checks.stream().filter(c -> !c.ok()).toList(); }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "Scenario %s: %s (%d checks, %d failed%s, %.1f s)", id, passed() ? "PASSED" : "FAILED",
                    checks.size(), failures().size(), endedAt == null ? "" : "; ended at \"" + endedAt + "\"", millis / 1000.0);
        }
    }

    private ScenarioRunner() {}

    /** Makes the registries and the console line; called as the library is constructed. */
    public static void init() {
        net.neoforged.fml.loading.ConsoleLauncher.registerConsoleLine("scenario", ScenarioRunner::console);
    }

    /** Every registered id: scenarios, then recordings. */
    public static List<String> ids() {
        var ids = new ArrayList<>(SCENARIOS.keys());
        ids.addAll(RECORDINGS.keys());
        return ids;
    }

    @Nullable
    public static Class<?> find(String id) {
        var type = SCENARIOS.get(id);
        return type != null ? type : RECORDINGS.get(id);
    }

    private static void console(Minecraft mc, String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length != 2) {
            System.out.println("Usage: scenario list | scenario <id>");
        } else if (words[1].equals("list")) {
            System.out.println("Scenarios (" + SCENARIOS.keys().size() + ") and recordings (" + RECORDINGS.keys().size() + "):");
            for (String id : ids()) {
                var type = find(id);
                var entry = type.getAnnotation(LDLRegisterClient.class);
                System.out.println("  " + id + " (" + (SCENARIOS.get(id) != null ? "scenario" : "recording")
                        + (entry != null && !entry.group().isEmpty() ? ", " + entry.group() : "") + ")");
            }
        } else if (find(words[1]) == null) {
            System.out.println("No scenario or recording " + words[1] + " (scenario list lists them)");
        } else {
            System.out.println(run(mc, words[1], System.out::println));
        }
        System.out.flush();
    }

    /**
     * Runs a registered scenario or recording: its options, then its steps in order, one action at a time with a
     * frame in between, but no game tick: the game ticks in a wait's polls and in {@code ticks}/{@code frames}. A wait
     * polls each frame (a game tick and a frame) until it holds or its timeout passes; a failed {@code require}, an
     * error, a wait's timeout or the scenario's own time limit ends the steps. The teardowns always run. Each check is
     * printed as it is made.
     */
    public static Result run(Minecraft mc, String id, Consumer<String> out) {
        var type = find(id);
        if (type == null) throw new IllegalArgumentException("No scenario or recording " + id);
        var options = new ScenarioOptions();
        var builder = new ScenarioBuilder();
        Object instance;
        try {
            var ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            instance = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + type.getName(), e);
        }
        if (instance instanceof UIScenario scenario) {
            scenario.configure(options);
            scenario.define(builder);
        } else if (instance instanceof UIRecording recording) {
            recording.configure(options);
            recording.define(builder);
        } else {
            throw new IllegalStateException(type.getName() + " is neither a UIScenario nor a UIRecording");
        }
        out.accept("Scenario " + id + (options.tags().isEmpty() ? "" : " " + options.tags()) + ": " + builder.actions.size() + " steps");
        var ctx = new TestContext(mc, id, options, out);
        long start = System.currentTimeMillis(), deadline = start + options.scenarioTimeoutMs();
        String endedAt = null;
        if (options.requiresWorld() && (mc.level == null || mc.player == null)) {
            ctx.beginStep("start");
            ctx.fail("a world is loaded", "a level and a player", "none");
            endedAt = "start";
        }
        for (int i = 0; endedAt == null && i < builder.actions.size(); i++) {
            var action = builder.actions.get(i);
            if (!perform(ctx, action, options, deadline)) endedAt = action.name;
            else ctx.frame(false);
        }
        for (var teardown : builder.teardowns) {
            perform(ctx, teardown, options, Long.MAX_VALUE);
            ctx.frame();
        }
        return new Result(id, List.copyOf(ctx.checks()), endedAt, System.currentTimeMillis() - start);
    }

    /** Attempts the action until it is done; false (with the failure recorded) when it failed. */
    private static boolean perform(TestContext ctx, ScenarioBuilder.Action action, ScenarioOptions options, long deadline) {
        ctx.beginStep(action.name);
        long timeout = action.timeoutMs > 0 ? action.timeoutMs : options.defaultTimeoutMs();
        long until = System.currentTimeMillis() + timeout;
        String notYet = null;
        while (true) {
            try {
                if (action.attempt(ctx)) return true;
            } catch (TestContext.RequireFailed e) {
                if (!action.polls) {
                    ctx.fail("require: " + e.getMessage(), true, false);
                    return false;
                }
                notYet = e.getMessage();
            } catch (RuntimeException | AssertionError | LinkageError e) {
                if (!action.polls) {
                    ctx.fail("error: " + e, null, null);
                    return false;
                }
                notYet = e.toString();
            }
            long now = System.currentTimeMillis();
            if (now > until) {
                ctx.fail("timed out after " + timeout + " ms" + (notYet == null ? "" : " (" + notYet + ")"), action.name, "not yet");
                return false;
            }
            if (now > deadline) {
                ctx.fail("the scenario's time limit (" + options.scenarioTimeoutMs() + " ms)", "within", "over");
                return false;
            }
            ctx.frame();
        }
    }
}
