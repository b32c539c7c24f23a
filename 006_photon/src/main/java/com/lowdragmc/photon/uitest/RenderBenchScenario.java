/*
 * Registers a development-only UI scenario that benchmarks Photon particle rendering, one row per
 * case. A setup step fixes the client options and hides the GUI, and a server step claims a site
 * and hovers the player above it. Two cases then run unmeasured as warmup, and each selected case
 * becomes a chain of steps: start(), warmup frames, a self-repeating measure step, then stop().
 * Rows pile up in the static ROWS list and are written out as a markdown file at the end. ORIGIN
 * carries the site from the server step to start(), and the "effect" context key carries the
 * running executor from start() to stop().
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.render.PhotonRenderStats;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/**
 * Render-path benchmark by the {@link PhotonRenderStats} instruments: one fixed shape of emitters per
 * row, one parameter varied at a time, numbers going into a markdown table under build/.
 * The rows can be narrowed with the photon.bench.cases system property ("#2,#5" or a tag fragment).
 */
@LDLRegisterClient(name = "photon_render_bench", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class RenderBenchScenario implements UIScenario {
    private static final int WARMUP_FRAMES = 60; // after start(): create and upload everything
    /**
     * Number of frame intervals sampled per row: the measure step runs MEASURED_FRAMES + 1 times,
     * because its first run only resets the counters, so samples ends with exactly 480 intervals.
     */
    private static final int MEASURED_FRAMES = 480;
    // Frames each warmup case runs before any row is measured.
    private static final int JIT_WARMUP_FRAMES = 400;

    /**
     * Six textures, picked by emitter index in emitter(); the "6 textures" cases therefore use
     * every entry.
     */
    private static final List<Identifier> TEXTURES = List.of("white", "circle", "ring", "smoke", "laser", "kila_tail")
            .stream().map(name -> Photon.id("textures/particle/" + name + ".png")).toList();

    /**
     * Written by the server setup step and read by every start() to place the effect.
     */
    private static final AtomicReference<BlockPos> ORIGIN = new AtomicReference<>();
    /**
     * Markdown table rows in measurement order; cleared in the first step and emitted by
     * writeTable.
     */
    private static final List<String> ROWS = new ArrayList<>();

    /** One fixed shape of emitters, varied in exactly one axis against the baseline row. */
    private record Case(String tag, int emitters, int particles, int materials, int textures, boolean instanced, boolean oit) {
        /**
         * Particles across all materials, e.g. the baseline gives 400 * 50 * 1 = 20000 and the
         * two-material row 40000.
         */
        int total() {return emitters * particles * materials;}
    }

    /**
     * The list index is the "#n" used by the case filter, and define() warms up with indices 0 and
     * 4. Keeping both OIT rows last means improved transparency is switched only once on a full
     * run.
     */
    private static final List<Case> CASES = List.of(
            new Case("400 emitters x 50", 400, 50, 1, 1, false, false),       // baseline
            new Case("4 emitters x 5000", 4, 5000, 1, 1, false, false),       // same total, fewer emitters
            new Case("400 x 50, 2 materials", 400, 50, 2, 1, false, false),   // 2 materials per emitter
            new Case("400 x 50, 6 textures", 400, 50, 1, 6, false, false),
            new Case("400 x 50, GPU instanced", 400, 50, 1, 1, true, false),
            new Case("4 x 5000, GPU instanced", 4, 5000, 1, 1, true, false),
            new Case("400 x 50, OIT", 400, 50, 1, 1, false, true),
            new Case("400 x 50, 6 textures, OIT", 400, 50, 1, 6, false, true)
    );

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("photon", "render", "bench")
                .scenarioTimeoutMs(900_000)
                .defaultTimeoutMs(60_000);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The values are set through LightTestConfig, whose restore() runs in teardown.
        s.step("uncap the frame rate, hide the gui, shaders off", ctx -> {
                    var options = ctx.mc().options;
                    LightTestConfig.set(options.framerateLimit(), 260);
                    LightTestConfig.set(options.enableVsync(), false);
                    LightTestConfig.set(options.inactivityFpsLimit(), InactivityFpsLimit.MINIMIZED);
                    LightTestConfig.set(options.chunkSectionFadeInTime(), 0D);
                    LightTestConfig.set(PhotonConfig.INSTANCE.orderIndependentTransparency, true);
                    // Passing null selects no shader pack, which turns shaders off when Iris is
                    // present.
                    if (IrisCompat.isModInstalled()) {LightTestConfig.selectShaderPack(null);}
                    HiddenGui.hide(ctx.mc());
                    // Clearing here keeps rows from an earlier run out of this table.
                    ROWS.clear();
                })
                .server("a flat view south", sc -> {
                    var origin = LightSite.claim(sc.player());
                    ORIGIN.set(origin);
                    // A fixed time of day, so every row renders the same sky and lighting.
                    TestClock.set(sc.level(), 6000);
                    var player = sc.player();
                    // The player is set flying so they stay hovering after the teleport.
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    // Hover eight blocks above the site.
                    player.teleportTo(sc.level(), origin.getX() + 0.5, origin.getY() + 8, origin.getZ() + 0.5,
                            Set.of(), 0F, 0F, true);
                })
                .serverTicks(20)
                .waitUntil("sections compiled", ctx -> ctx.mc().levelRenderer.hasRenderedAllSections())
                .frames(30);

        // First-use costs are paid once here, before any row is measured.
        for (var warm : List.of(CASES.get(0), CASES.get(4))) {
            // Warmup uses the same start/stop path as the measured rows, so first-use costs of
            // both the plain and the GPU-instanced paths are paid here.
            s.step("warm up with " + warm.tag(), ctx -> start(ctx, warm))
                    .frames(JIT_WARMUP_FRAMES)
                    .step("stop warming up with " + warm.tag(), RenderBenchScenario::stop);
        }

        // improvedTransparency is switched only when the OIT setting changes, never inside a measurement.
        Boolean[] oit = {null};
        for (var test : selected()) {
            // Switches only when the value changes, then waits for every section to render again
            // plus 30 frames, so the switch cost stays out of the next row.
            if (!Boolean.valueOf(test.oit()).equals(oit[0])) {
                oit[0] = test.oit();
                s.step("improved transparency " + (test.oit() ? "on" : "off"),
                        ctx -> LightTestConfig.set(ctx.mc().options.improvedTransparency(), test.oit()))
                        .ticks(5)
                        .waitUntil("sections compiled", ctx -> ctx.mc().levelRenderer.hasRenderedAllSections())
                        .frames(30);
            }
            measure(s, test);
        }

        // Runs after every row. Teardown stops recording first, then destroys any running effect,
        // then restores the GUI and options; the server teardown gives back the claimed site.
        s.step("write the table", RenderBenchScenario::writeTable)
                .teardown("restore", ctx -> {
                    PhotonRenderStats.recording = false;
                    stop(ctx);
                    HiddenGui.restore(ctx.mc());
                    LightTestConfig.restore();
                })
                .teardownServer("put the world back", sc -> LightSite.release(sc.player()));
    }

    /**
     * Cases selected by the photon.bench.cases property, a comma list over "#<index>" or a tag fragment.
     * Unset runs all rows.
     */
    private static List<Case> selected() {
        // Filter parts are matched exactly against "#index" or as substrings of a tag. For
        // example, "#2,OIT" selects the two-material row and both OIT rows. Results keep CASES
        // order, and a case matched by several parts is added once. An empty result adds no
        // measure steps, and the table is then written with headers only.
        var filter = System.getProperty("photon.bench.cases", "").trim();
        if (filter.isEmpty()) return CASES;
        var parts = List.of(filter.split(","));
        var out = new ArrayList<Case>();
        for (int i = 0; i < CASES.size(); i++) {
            final var test = CASES.get(i);
            final var index = "#" + i;
            if (parts.stream().anyMatch(p -> p.equals(index) || test.tag().contains(p))) out.add(test);
        }
        return out;
    }

    private static void measure(ScenarioBuilder s, Case test) {
        // State private to this case's steps, held in one-element arrays so the lambda can update
        // it across repeats.
        var samples = new DoubleArrayList();
        final long[] last = {0};
        final int[] frame = {0};
        final long[] gc = {0L, 0L};
        s.step("start " + test.tag(), ctx -> start(ctx, test))
                .frames(WARMUP_FRAMES)
                .step("measure " + test.tag(), ctx -> {
                    var now = System.nanoTime();
                    // The first run resets the stats, starts recording and snapshots the GC
                    // counters; it adds no sample because there is no previous timestamp yet.
                    if (frame[0] == 0) {
                        PhotonRenderStats.clear();
                        PhotonRenderStats.recording = true;
                        samples.clear();
                        gc[0] = gcCount();
                        gc[1] = gcMillis();
                    } else {
                        // Interval since the previous run of this step, in milliseconds.
                        samples.add((now - last[0]) / 1_000_000D);
                    }
                    last[0] = now;
                    // ctx.repeat re-runs this step on the next frame; the row is built only once
                    // the counter passes MEASURED_FRAMES.
                    if (++frame[0] <= MEASURED_FRAMES) {
                        ctx.repeat("frame " + frame[0] + "/" + MEASURED_FRAMES);
                        return;
                    }
                    // Resetting lets the same step start cleanly if it runs again.
                    frame[0] = 0;
                    PhotonRenderStats.recording = false;
                    // The 14 columns match the header in writeTable. FPS is 1000 over the median
                    // frame time, e.g. a 4 ms median gives 250. GC is the count and milliseconds
                    // accrued since the first run.
                    var row = "| %s | %d | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %.0f | %d / %d |".formatted(
                            test.tag(), test.total(),
                            median(PhotonRenderStats.DRAWS), median(PhotonRenderStats.BINDS),
                            median(PhotonRenderStats.PASSES), median(PhotonRenderStats.UPLOAD_KB),
                            stat(cpu(PhotonRenderStats.Cpu.TICK)), stat(cpu(PhotonRenderStats.Cpu.EXTRACT)),
                            stat(cpu(PhotonRenderStats.Cpu.PREPARE)), stat(cpu(PhotonRenderStats.Cpu.RECORD)),
                            stat(PhotonRenderStats.GPU_MS), stat(samples),
                            1000D / percentile(samples, 0.5), gcCount() - gc[0], gcMillis() - gc[1]);
                    ROWS.add(row);
                    ctx.log(row);
                    // A median draw count of zero means Photon drew nothing, which fails the row.
                    ctx.check(test.tag() + ": Photon drew", percentile(PhotonRenderStats.DRAWS, 0.5) > 0);
                })
                .step("stop " + test.tag(), RenderBenchScenario::stop)
                .frames(10);
    }

    /** Collection count and accumulated collection time over every collector; deltas per row show GC activity. */
    private static long gcCount() {
        // Summed over all collectors, so only the difference between two calls is meaningful.
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionCount).sum();
    }

    private static long gcMillis() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionTime).sum();
    }

    /**
     * CPU_MS is an array indexed by the stage's ordinal.
     */
    private static DoubleArrayList cpu(PhotonRenderStats.Cpu stage) {return PhotonRenderStats.CPU_MS[stage.ordinal()];}

    /**
     * Prints "-" when the instrument recorded nothing, otherwise the median rounded to a whole
     * number.
     */
    private static String median(DoubleArrayList samples) {
        return samples.isEmpty() ? "-" : "%.0f".formatted(percentile(samples, 0.5));
    }

    private static String stat(DoubleArrayList samples) {return DynamicLightBenchScenario.stat(samples);}
    private static double percentile(DoubleArrayList samples, double q) {return DynamicLightBenchScenario.percentile(samples, q);}

    /**
     * Stopping first keeps at most one benchmark effect alive. With 400 emitters the grid is 20
     * wide, the step is 1.5 and the box is 0.9, so emitter 0 sits at x = (0 - 9.5) * 1.5 = -14.25,
     * y = 0. With 4 emitters the grid is 2 wide and the step 6, giving x = ±3 and y = 0 or 6.
     */
    private static void start(TestContext ctx, Case test) {
        stop(ctx);
        var fx = new FX();
        // A square grid of emitters in the X/Y plane; many emitters get a tighter step.
        int grid = (int) Math.ceil(Math.sqrt(test.emitters()));
        float spacing = test.emitters() > 16 ? 1.5F : 6F;
        float quad = spacing * 0.6F;
        for (int i = 0; i < test.emitters(); i++) {
            var pe = emitter(test, i, quad);
            float x = (i % grid - (grid - 1) / 2F) * spacing;
            float y = (i / grid) * spacing;
            pe.transform().localPosition(new Vector3f(x, y, 0));
            fx.getFxData().objects().add(pe);
        }
        // The effect sits 2 blocks up and 32 blocks along +Z from the site, in front of the
        // player, who was teleported with yaw 0 and so faces south.
        var executor = new BlockEffectExecutor(fx, ctx.requirePlayer().level(), ORIGIN.get().offset(0, 2, 32));
        executor.setOffset(0.5, 0, 0.5);
        executor.setAllowMulti(false);
        executor.start();
        // Stored so stop(), the next start() and teardown can find and destroy it.
        ctx.put("effect", executor);
    }

    /**
     * Builds one emitter whose particle count stays constant for the whole measurement, so every
     * frame renders the same load.
     */
    private static ParticleEmitter emitter(Case test, int index, float size) {
        var pe = new ParticleEmitter();
        var config = pe.config;
        config.setLooping(false);
        // Long-lived, motionless particles, all emitted in a single burst at the start.
        config.setDuration(100000);
        config.setStartLifetime(NumberFunction.constant(100000));
        config.setStartSpeed(NumberFunction.constant(0));
        config.setStartSize(new NumberFunction3(0.25F, 0.25F, 0.25F));
        config.setMaxParticles(test.particles());
        config.shape.setShape(new Box());
        config.shape.setScale(new NumberFunction3(size, size, size));
        // A zero rate means only the burst below spawns particles, and maxParticles equals the
        // burst count, so none are dropped.
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(test.particles()));
        burst.cycles = 1;
        config.emission.getBursts().add(burst);

        // Existing materials are cleared so the emitter has exactly test.materials() of them. The
        // texture index is (index % textures + m) % 6: with one texture every emitter uses
        // "white", adding "circle" for a second material, while with six textures emitter 7 starts
        // at index 1, "circle".
        config.renderer.getMaterials().clear();
        for (int m = 0; m < test.materials(); m++) {
            Identifier texture = TEXTURES.get(((index % test.textures()) + m) % TEXTURES.size());
            config.renderer.getMaterials().add(new MaterialSetting(new TextureMaterial(texture)));
        }
        config.renderer.setLayer(RendererSetting.Layer.Translucent);
        config.renderer.setUseGPUInstance(test.instanced());
        return pe;
    }

    /**
     * Does nothing before the first start(), or when the executor has no runtime.
     */
    private static void stop(TestContext ctx) {
        var executor = (BlockEffectExecutor) ctx.get("effect");
        if (executor != null && executor.getRuntime() != null) executor.getRuntime().destroy(true);
    }

    /**
     * Writes the device, the resolution, a legend and the collected rows as one markdown file.
     */
    private static void writeTable(TestContext ctx) {
        var window = ctx.mc().getWindow();
        var device = RenderSystem.getDevice().getDeviceInfo();
        var md = new StringBuilder()
                .append("# Photon render bench\n\n")
                .append("GPU: ").append(device.name()).append(" (").append(device.backendName()).append(")  \n")
                .append("Resolution: ").append(window.getWidth()).append('x').append(window.getHeight())
                .append(", vsync off, frame rate uncapped, ").append(MEASURED_FRAMES).append(" frames per row  \n")
                .append("Times are milliseconds, median / p95; draws, binds, passes and uploads are per frame. ")
                .append("Tick = one client tick of Photon's objects; extract = culling and the bake list; ")
                .append("bake = geometry and its upload; record = passes and draws, bloom and composites included; ")
                .append("GPU = Photon's work between its timestamps; GC = collections / their milliseconds over the row.\n\n")
                .append("| case | particles | draws | pipeline binds | passes | upload KB | tick | extract | bake ")
                .append("| record | GPU | frame | FPS | GC |\n")
                .append("|---|---|---|---|---|---|---|---|---|---|---|---|---|---|\n");
        ROWS.forEach(row -> md.append(row).append('\n'));

        // Two directories above the game directory; the file goes under build/photon-bench there,
        // named by the backend in lower case and a timestamp.
        var root = ctx.mc().gameDirectory.toPath().toAbsolutePath().normalize().getParent().getParent();
        var stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        var file = root.resolve("build/photon-bench/render-bench-%s-%s.md".formatted(device.backendName().toLowerCase(), stamp));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, md.toString());
            ctx.log("wrote " + file);
        } catch (IOException e) {
            // A write failure is reported as a failed check carrying the path and message rather
            // than thrown.
            ctx.check("bench table written", false, file.toString(), e.getMessage());
        }
    }
}
