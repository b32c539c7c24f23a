/*
 * Benchmarks tile-particle collision by building a fixed block site on the server, then building a
 * burst-only particle emitter on the client for each case, ticking it by hand and timing only the
 * emitter's own tick. define registers the steps in a fixed order: clear the shared rows, claim
 * and build the site and store its origin in ORIGIN, wait until the client sees the site's stone,
 * run one unreported warm-up, run each case twice (parallelUpdate off, then on), write the table,
 * and tear the site down. run reads ORIGIN and appends to ROWS, so it needs the build step to have
 * run first, and writeTable sees only rows added by earlier steps.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.particle.TileParticle;
import com.sun.management.ThreadMXBean;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.joml.Vector3f;

/**
 * Benchmark of {@code tile} particle collision: how an emitter ticks when its particles
 * bounce off real terrain instead of ticking in free air.
 *
 * <p>Each case builds the emitter in code, ticks it by hand in the client level, waits
 * {@link #SETTLE_TICKS} for the population to settle against the terrain, and then measures
 * {@link #MEASURED_TICKS} ticks of the emitter's own {@code tick()}. Each case runs once with
 * {@code parallelUpdate} off and once with it on. The table is written to
 * {@code collision-bench.md} in the scenario's output directory.
 */
@LDLRegisterClient(name = "collision_bench", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class CollisionBenchScenario implements UIScenario {

    /**
     * Untimed ticks that give thrown or falling particles time to land; 60 plus 200 ticks stays
     * far inside the 100000-tick lifetime set in createEmitter, so no particle expires during a
     * run.
     */
    static final int SETTLE_TICKS = 60;
    static final int MEASURED_TICKS = 200;
    /**
     * Carries the origin from the server build step to the client steps and the teardown; it stays
     * null until that step runs, which is why the teardown checks it.
     */
    private static final AtomicReference<BlockPos> ORIGIN = new AtomicReference<>();
    /**
     * Table rows gathered across steps; the first step clears it, and only runs with report set
     * add to it.
     */
    private static final List<String> ROWS = new ArrayList<>();

    /**
     * Kind picks the spawn shape and physics in createEmitter, the spawn point in center and the
     * floor used for the below count in run.
     */
    enum Kind { SPARKS, RAIN, MIXED, AIR }

    /**
     * particles sets both the emitter's maximum count and the size of its single burst.
     */
    record Case(String label, Kind kind, int particles, boolean collision) {}

    /**
     * Each case becomes two reported steps, so these seven cases give fourteen rows.
     */
    static final List<Case> CASES = List.of(
            // Sparks thrown out over flat ground: the simple, common case.
            new Case("sparks on flat ground", Kind.SPARKS, 2000, true),
            new Case("sparks on flat ground", Kind.SPARKS, 10000, true),
            new Case("sparks on flat ground", Kind.SPARKS, 30000, true),
            // The same population with collision off: the gap is what keeping it costs.
            new Case("sparks on flat ground, collision off", Kind.SPARKS, 30000, false),
            // Rain onto a thin platform.
            new Case("rain on a 1-block platform", Kind.RAIN, 5000, true),
            // Rain over stairs, slabs, fences, walls, panes and water.
            new Case("rain on mixed terrain", Kind.MIXED, 10000, true),
            // No gravity and nothing within reach to hit.
            new Case("floating, nothing to hit", Kind.AIR, 30000, true)
    );

    @Override
    public void configure(ScenarioOptions options) {
        // Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
        options.scenarioTimeoutMs(30 * 60 * 1000L);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.step("reset", ctx -> ROWS.clear())
                .server("build the site", sc -> {
                    // The origin is stored before the build so the client wait, the case steps and
                    // the teardown can all find it.
                    var origin = LightSite.claim(sc.player());
                    ORIGIN.set(origin);
                    buildSite(sc.level(), origin);
                    // Moves the player beside the site, at offset (24.5, 14, -8.5) from the
                    // origin; the wait that follows checks that two of the site's stone blocks
                    // read as stone on the client.
                    sc.player().teleportTo(sc.level(), origin.getX() + 24.5, origin.getY() + 14, origin.getZ() - 8.5,
                            Set.of(), 0, 30, true);
                })
                .serverTicks(40)
                .ticks(10)
                .waitUntil("site loaded on the client", ctx ->
                        ctx.level() != null
                                && ctx.level().getBlockState(platformBlock(ORIGIN.get())).is(Blocks.STONE)
                                && ctx.level().getBlockState(ORIGIN.get().offset(24, 1, 30)).is(Blocks.STONE))
                .step("warm the JIT", ctx -> run(ctx, new Case("warm-up", Kind.SPARKS, 5000, true), true, false));

        for (var c : CASES) {
            for (var parallel : new boolean[]{false, true}) {
                // Each step's closure captures its own case and flag, and the name carries both so
                // the off and on runs of a case can be told apart.
                s.step("%s, %d particles, parallelUpdate %s".formatted(c.label(), c.particles(), parallel),
                        ctx -> run(ctx, c, parallel, true));
            }
        }
        // Registered after every case step, so the table lists rows in CASES order with off before
        // on.
        s.step("write the table", CollisionBenchScenario::writeTable);
        s.teardownServer("put the world back", sc -> {
            var origin = ORIGIN.get();
            // Skipped when the build step never set an origin.
            if (origin != null) clearSite(sc.level(), origin);
            LightSite.release(sc.player());
        });
    }

    static BlockPos platformBlock(BlockPos origin) {
        // Offset (36, 9, 12) lies inside the platform that buildSite lays at y 9 over x 28..43 and
        // z 4..19.
        return origin.offset(36, 9, 12);
    }

    /**
     * A less-tidy test site: a thin platform, stairs, full and top slabs, fences, walls,
     * glass panes, a waist wall and a water patch.
     */
    static void buildSite(ServerLevel level, BlockPos origin) {
        // Clearing first removes any blocks left over from an earlier run before new ones are
        // placed.
        clearSite(level, origin);
        var stone = Blocks.STONE.defaultBlockState();
        // The platform the rain lands on.
        for (var x = 28; x < 44; x++) for (var z = 4; z < 20; z++) {
            // Flag 2 sends each change to clients without notifying neighbouring blocks.
            level.setBlock(origin.offset(x, 9, z), stone, 2);
        }
        for (var x = 4; x < 44; x++) {
            // Stairs alternating between two facings every four blocks.
            for (var z = 28; z < 34; z++) {
                // x / 4 % 2 switches the facing every four blocks: x 4..7 gives 1, so NORTH; x
                // 8..11 gives 2 % 2 = 0, so EAST.
                level.setBlock(origin.offset(x, 1, z),
                        Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, x / 4 % 2 == 0 ? Direction.EAST : Direction.NORTH), 2);
            }
            for (var z = 34; z < 37; z++) {
                level.setBlock(origin.offset(x, 1, z), Blocks.STONE_SLAB.defaultBlockState(), 2);
                // Grass goes under the bottom slabs at y 0.
                level.setBlock(origin.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            }
            for (var z = 37; z < 40; z++) {
                level.setBlock(origin.offset(x, 1, z), Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP), 2);
            }
            // setBlockAndUpdate also notifies neighbours, unlike the flag 2 used elsewhere, so
            // adjacent fence, wall and pane blocks along each row can update their shapes.
            level.setBlockAndUpdate(origin.offset(x, 1, 41), Blocks.OAK_FENCE.defaultBlockState());
            level.setBlockAndUpdate(origin.offset(x, 1, 44), Blocks.COBBLESTONE_WALL.defaultBlockState());
            level.setBlockAndUpdate(origin.offset(x, 1, 46), Blocks.GLASS_PANE.defaultBlockState());
        }
        // A waist wall.
        for (var z = 28; z < 52; z++) for (var y = 1; y <= 3; y++) {
            // The wall stands at x 24, the same x as the MIXED emitter's center, so that rain
            // falls on both sides of it.
            level.setBlock(origin.offset(24, y, z), stone, 2);
        }
        // A water patch.
        for (var x = 32; x < 40; x++) for (var z = 47; z < 52; z++) {
            // Water replaces the ground layer here; clearSite turns this same patch back into
            // grass.
            level.setBlock(origin.offset(x, 0, z), Blocks.WATER.defaultBlockState(), 2);
        }
    }

    static void clearSite(ServerLevel level, BlockPos origin) {
        var air = Blocks.AIR.defaultBlockState();
        // Clears y 1 to 40 over x -2..49 and z -2..55, which covers every block buildSite places
        // above y 0.
        for (var x = -2; x < 50; x++) for (var z = -2; z < 56; z++) for (var y = 1; y <= 40; y++) {
            level.setBlock(origin.offset(x, y, z), air, 2);
        }
        var grass = Blocks.GRASS_BLOCK.defaultBlockState();
        // The water patch is the only y 0 change that is reverted here.
        for (var x = 32; x < 40; x++) for (var z = 47; z < 52; z++) {
            level.setBlock(origin.offset(x, 0, z), grass, 2);
        }
    }

    /**
     * A minimal executor that hands the emitter the client level and the seeded random source
     * chosen in run.
     */
    record BenchExecutor(Level level, RandomSource random) implements IEffectExecutor {
        @Override
        public Level getLevel() {
            return level;
        }

        @Override
        public RandomSource getRandomSource() {
            return random;
        }
    }

    /**
     * Builds a non-looping emitter whose duration and particle lifetime are both 100000 ticks, so
     * for the length of a run the population changes only through collision and physics, not
     * through expiry.
     */
    static ParticleEmitter createEmitter(Case c, boolean parallel) {
        var emitter = new ParticleEmitter();
        var config = emitter.config;
        config.setLooping(false);
        config.setDuration(100000);
        config.setStartLifetime(NumberFunction.constant(100000));
        config.setStartSize(new NumberFunction3(
                new RandomConstant(0.08d, 0.25d),
                new RandomConstant(0.08d, 0.25d),
                new RandomConstant(0.08d, 0.25d)));
        // Matches the maximum to the burst count so the whole burst fits.
        config.setMaxParticles(c.particles());
        config.setSimulationSpace(ParticleConfig.Space.World);
        config.setParallelUpdate(parallel);
        // Nothing spawns after the initial burst, so each run measures one settled
        // population instead of a steady state that never ends.
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        // One burst with one cycle at time 0.
        burst.time = 0;
        burst.cycles = 1;
        burst.setCount(NumberFunction.constant(c.particles()));
        config.emission.getBursts().add(burst);

        var physics = config.physics;
        physics.setEnable(true);
        physics.setHasCollision(c.collision());
        // This friction applies to every kind except AIR, which sets its own below.
        physics.setFriction(NumberFunction.constant(0.95f));
        physics.setCollidedFriction(NumberFunction.constant(0.7f));

        switch (c.kind()) {
            case SPARKS -> {
                // A sphere of sparks thrown outward, falling back onto the ground.
                var sphere = new Sphere();
                sphere.setRadius(6f);
                config.shape.setShape(sphere);
                config.setStartSpeed(new RandomConstant(2, 8));
                physics.setGravity(NumberFunction.constant(1));
                // Sparks use bounce chance 1 where rain uses 0.3.
                physics.setBounceChance(NumberFunction.constant(1));
                physics.setBounceRate(NumberFunction.constant(0.5f));
            }
            case RAIN, MIXED -> {
                // A sheet of rain over the terrain.
                var box = new Box();
                config.shape.setShape(box);
                // RAIN uses a 14 by 14 sheet over the 16 by 16 platform; MIXED uses a 38 by 22
                // sheet over the stairs, slabs, fences, walls and panes.
                config.shape.setScale(c.kind() == Kind.RAIN ? new NumberFunction3(14, 1, 14) : new NumberFunction3(38, 1, 22));
                config.setStartSpeed(new RandomConstant(-12, -4));
                physics.setGravity(NumberFunction.constant(1));
                physics.setBounceChance(NumberFunction.constant(0.3f));
                physics.setBounceRate(NumberFunction.constant(0.4f));
            }
            case AIR -> {
                // No gravity and a drift outward: free flight for the whole measured window.
                var sphere = new Sphere();
                sphere.setRadius(6f);
                config.shape.setShape(sphere);
                config.setStartSpeed(new RandomConstant(0.5, 2));
                physics.setGravity(NumberFunction.constant(0));
                // Replaces the 0.95 friction set above.
                physics.setFriction(NumberFunction.constant(0.98f));
            }
        }
        return emitter;
    }

    /** Where the emitter turns on, relative to the site. */
    static Vector3f center(Case c, BlockPos origin) {
        // SPARKS start 8 blocks above the origin, RAIN 22 blocks up, 13 above the y 9 platform,
        // and AIR 30 blocks up, where a 6-block sphere drifting slowly without gravity has nothing
        // to hit.
        return switch (c.kind()) {
            case SPARKS -> new Vector3f(origin.getX() + 12, origin.getY() + 8, origin.getZ() + 12);
            case RAIN -> new Vector3f(origin.getX() + 36, origin.getY() + 22, origin.getZ() + 12);
            case MIXED -> new Vector3f(origin.getX() + 24, origin.getY() + 14, origin.getZ() + 40);
            case AIR -> new Vector3f(origin.getX() + 12, origin.getY() + 30, origin.getZ() + 40);
        };
    }

    static void run(TestContext ctx, Case c, boolean parallel, boolean report) {
        var level = ctx.level();
        ctx.require("a client level", level != null);
        var origin = ORIGIN.get();

        var emitter = createEmitter(c, parallel);
        var fx = new FX();
        fx.getFxData().objects().add(emitter);
        var runtime = fx.createInternalRuntime();
        // A fixed seed of 42 means each run starts from the same random sequence.
        var executor = new BenchExecutor(level, RandomSource.create(42));
        // Every runtime object gets the executor and the client level before the first tick.
        for (var obj : runtime.objects.values()) {
            obj.setEffect(executor);
            obj.reset();
            obj.setLevel(level);
        }
        runtime.root.updatePos(center(c, origin));

        var allFx = new ArrayList<FXObject>();
        for (var obj : runtime.objects.values()) {
            if (obj instanceof FXObject fxObject) allFx.add(fxObject);
        }
        // Requests a collection so that garbage from the previous run is less likely to fall
        // inside this run's timings.
        System.gc();

        // Settling ticks every FXObject, the emitter included, with no timing.
        for (int i = 0; i < SETTLE_TICKS; i++) {
            for (var obj : allFx) obj.tick();
        }
        // The com.sun.management ThreadMXBean reports bytes allocated by the calling thread only,
        // so work done on parallel worker threads is not counted.
        var threads = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        var allocBefore = threads.getCurrentThreadAllocatedBytes();
        var times = new DoubleArrayList();
        for (int i = 0; i < MEASURED_TICKS; i++) {
            long t0 = System.nanoTime();
            emitter.tick();
            // Nanoseconds to milliseconds: 2,500,000 ns gives 2.5.
            times.add((System.nanoTime() - t0) / 1_000_000.0);
            // The rest of the runtime keeps ticking, outside the timed section.
            for (var obj : allFx) {
                if (obj != emitter) obj.tick();
            }
        }
        // The window also covers the other objects' untimed ticks, because they run on this thread
        // between the two readings.
        long allocBytes = threads.getCurrentThreadAllocatedBytes() - allocBefore;

        // How the population ended up: resting on the surface it should rest on, or stuck
        // inside a block it should have left.
        int alive = 0;
        int below = 0;
        int inside = 0;
        // SPARKS use the top of the y 0 layer, RAIN the top of the y 9 platform, and MIXED and AIR
        // use negative infinity, so no center can fall below it and the row shows "-".
        double floor = switch (c.kind()) {
            case SPARKS -> origin.getY() + 1;
            case RAIN -> origin.getY() + 10;
            case MIXED, AIR -> Double.NEGATIVE_INFINITY;
        };
        for (var list : emitter.getParticles().values()) {
            for (var particle : list) {
                if (particle instanceof TileParticle tile && tile.isAlive()) {
                    alive++;
                    var box = tile.getRealBoundingBox(1);
                    if (box.getCenter().y < floor - 0.01) below++;
                    // Shrinking the box by 0.01 keeps particles that merely touch a surface from
                    // counting as inside it.
                    if (!level.noCollision(null, box.deflate(0.01))) inside++;
                }
            }
        }

        for (var obj : runtime.objects.values()) {
            // Removes the runtime's objects so they do not carry over into the next case.
            if (obj instanceof FXObject fxObject) fxObject.remove(true);
        }
        // The warm-up stops here after cleanup, so it adds no row.
        if (!report) return;

        // The KB/tick column is allocBytes / 1024 / 200: for example, 4,096,000 bytes gives 4000
        // KB and then 20.0.
        var row = "| %s | %d | %s | %s | %.3f | %.3f | %.1f | %d | %s | %d |".formatted(
                c.label(), c.particles(), parallel ? "on" : "off", c.collision() ? "on" : "off",
                DynamicLightBenchScenario.percentile(times, 0.5),
                DynamicLightBenchScenario.percentile(times, 0.95),
                allocBytes / 1024.0 / MEASURED_TICKS,
                alive,
                floor == Double.NEGATIVE_INFINITY ? "-" : String.valueOf(below),
                inside);
        ROWS.add(row);
        ctx.log(row);
    }

    private static void writeTable(TestContext ctx) {
        var runtime = Runtime.getRuntime();
        // The header's ten columns must line up with the ten fields in each row built by run.
        var text = new StringBuilder()
                .append("# Collision bench\n\n")
                .append("CPU threads: ").append(runtime.availableProcessors())
                .append(", JVM: ").append(System.getProperty("java.vm.name"))
                .append(' ').append(System.getProperty("java.version")).append("  \n")
                .append("Each row: one emitter built in code and ticked by hand in the client level, ")
                .append(SETTLE_TICKS).append(" ticks to settle, then ").append(MEASURED_TICKS)
                .append(" measured. Times are the emitter's own tick in milliseconds. Allocation is the client ")
                .append("thread only (parallel workers are not counted). `below` = particles under the surface they ")
                .append("should rest on (the platform top for rain, the ground for sparks); `inside` = particles whose ")
                .append("collision box, shrunk by 0.01, still overlaps a block's collision shape.\n\n")
                .append("| case | particles | parallelUpdate | collision | median ms/tick | p95 ms/tick | KB/tick (client thread) ")
                .append("| alive | below | inside |\n")
                .append("|---|---|---|---|---|---|---|---|---|---|\n");
        // Rows are written in the order the steps added them.
        ROWS.forEach(row -> text.append(row).append('\n'));
        var path = ctx.outDir().resolve("collision-bench.md");
        try {
            // Creates the output directory first in case it does not exist yet.
            Files.createDirectories(path.getParent());
            Files.writeString(path, text.toString());
            ctx.log("wrote " + path.toAbsolutePath());
        } catch (IOException e) {
            // A write failure is recorded as a failed check rather than thrown.
            ctx.check("bench table written", false, path.toString(), e.getMessage());
        }
    }
}
