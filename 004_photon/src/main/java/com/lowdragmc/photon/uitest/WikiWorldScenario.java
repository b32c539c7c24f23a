/*
 * Builds a set of block sites around a claimed spot, fills them with Photon effects, moves a
 * spectator camera to fixed views and takes named screenshots, all as one ordered chain of client
 * and server steps. The server step that builds the sites stores their origins in the static site
 * references, and every later view, effect and teardown step reads them from there. Each start
 * method first calls stopAll, so only one scene's effects run at a time, and every effect it plays
 * is added to RUNNING. The live-tuning helpers find running objects by name through RUNNING.
 * stageFox must run before startFoxes, because the fox model is loaded from the file it writes.
 * Teardown restores the client settings, the game mode and the blocks.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaPresets;
import com.lowdragmc.photon.client.gameobject.emitter.data.model.AnimatedGltfModelSource;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.HDRConstantColor;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Cone;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.MeshData;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.lowdragmc.photon.client.gameobject.light.FogVolumeConfig;
import com.lowdragmc.photon.client.gameobject.light.FogVolumeObject;
import com.lowdragmc.photon.client.gameobject.light.LightConfig;
import com.lowdragmc.photon.client.gameobject.light.LightObject;
import com.lowdragmc.photon.client.light.ShadowMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Builds the world the photon wiki takes its screenshots in: a lit plaza at night, a Kila preset
 * wall, a collision site at noon and a swarm of animated foxes — each with its own camera.
 *
 * <p>All cases run in one client session. Each worker claims its own site ({@link LightSite}).
 */
@LDLRegisterClient(name = "wiki_photon_world", group = "photon_wiki", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class WikiWorldScenario implements UIScenario {

    /**
     * Origins of the three sites, derived from the claimed spot in the build step. They stay null
     * until that step runs, so teardown checks them before clearing anything.
     */
    private static final AtomicReference<BlockPos> PLAZA = new AtomicReference<>();
    private static final AtomicReference<BlockPos> GALLERY = new AtomicReference<>();
    private static final AtomicReference<BlockPos> STAIRS = new AtomicReference<>();
    /** The fox glb, written into the assets dir by {@link #stageFox}. */
    private static final Identifier FOX = Photon.id("models/uitest_wiki_fox.glb");
    /** Every started effect, so stopAll and the teardown can destroy them. */
    private static final List<BlockEffectExecutor> RUNNING = new ArrayList<>();
    /** The player's own game mode, put back at teardown. */
    private static final AtomicReference<GameType> GAME_MODE = new AtomicReference<>();
    /** The named plaza objects switched off for the temple shot. */
    private static final List<String> CAMPFIRE = List.of(
            "fire light", "embers", "flames", "smoke", "circle light", "shield light");

    /**
     * The whole chain, with its many tick and frame waits, is given 900_000 ms, or fifteen
     * minutes.
     */
    @Override
    public void configure(ScenarioOptions options) {
        options.tags("wiki", "photon").scenarioTimeoutMs(900_000L);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // Runs first, so every setting below is already in place when the first screenshot is
        // taken.
        s.step("hide the gui and light the scene with Photon only", ctx -> {
            HiddenGui.hide(ctx.mc());
            // Dynamic lights with voxel shadows, volumetrics and bloom.
            var photon = PhotonConfig.INSTANCE;
            // Each setting goes through LightTestConfig, whose restore() in teardown is called to
            // put the player's own options back.
            LightTestConfig.set(photon.dynamicLights, true);
            LightTestConfig.set(photon.lightShadowMode, ShadowMode.VOXEL);
            LightTestConfig.set(photon.lightSoftShadows, true);
            LightTestConfig.set(photon.lightShadowedLights, 12);
            LightTestConfig.set(photon.lightResolution, 1.0D);
            LightTestConfig.volumetricDefaults();
            LightTestConfig.set(photon.enableBloom, true);
            // a fixed 70° FOV for every shot
            LightTestConfig.set(ctx.mc().options.fov(), 70);
        }).server("build the sites", sc -> {
            // Site offsets from the claimed origin: the plaza lies 64 blocks toward -Z, the
            // gallery 64 toward +X and 64 toward -Z, and the stairs 64 toward -X and 96 toward -Z.
            // This keeps the 41-block-wide cleared squares apart from each other.
            BlockPos o = LightSite.claim(sc.player());
            PLAZA.set(o.offset(0, 0, -64));
            GALLERY.set(o.offset(64, 0, -64));
            STAIRS.set(o.offset(-64, 0, -96));
            var level = sc.level();
            buildPlaza(level, PLAZA.get());
            buildGallery(level, GALLERY.get());
            CollisionBenchScenario.buildSite(level, STAIRS.get());
            // Minecraft's day runs 24000 ticks, so 18000 is midnight; the stairs step later moves
            // the clock to 6000, which is noon.
            TestClock.set(level, 18000L); // the plaza shoots at night
            // Clear weather for 12000 ticks, with rain and thunder off, so no rain falls in front
            // of the lights.
            level.getServer().setWeatherParameters(12000, 0, false, false);
            // The clock is frozen so the time of day holds through the many waits between shots.
            TestClock.setAdvancing(level, false);
            // Spectator between the cases; the prior mode is remembered for teardown.
            GAME_MODE.compareAndSet(null, sc.player().gameMode.getGameModeForPlayer());
            sc.player().setGameMode(GameType.SPECTATOR);
        });

        // The camera stands 17.5 blocks toward -Z from the plaza origin and 8 blocks above it. At
        // yaw 0 it faces +Z, toward the temple door, tilted 24° down.
        view(s, "the plaza", PLAZA, 0.5, 7.0, -17.5, 0f, 24f);
        // 80 ticks give the looping emitters time to fill before the first shot. The two mode
        // switches after it only change a config value, so 4 ticks each are enough.
        s.step("light the plaza", ctx -> startPlaza(ctx, PLAZA.get())).ticks(80)
                // the same frame with each shadow mode
                .screenshot("lights-overview")
                .step("screen-space shadows", ctx -> LightTestConfig.set(
                        PhotonConfig.INSTANCE.lightShadowMode,
                        ShadowMode.SCREEN)).ticks(4)
                .screenshot("lights-shadow-modes_screen")
                .step("voxel shadows again", ctx -> LightTestConfig.set(
                        PhotonConfig.INSTANCE.lightShadowMode,
                        ShadowMode.VOXEL)).ticks(4)
                .screenshot("lights-shadow-modes_voxel");

        // The campfire close-ups, toggling the named plaza objects.
        view(s, "the campfire", PLAZA, 3.0, 2.2, -8.0, 30f, 24f);
        // The mist is never switched on again after this point; it goes away with the next
        // stopAll.
        s.step("clear the mist for the close-ups", ctx -> setEnabled(ctx, "mist", false))
                .step("only the embers light the ground", ctx -> {
                    setEnabled(ctx, "fire light", false);
                    setVisible(ctx, "smoke", false); // hide the smoke so the lit floor shows
                    // The ember lights are raised from their start values of intensity 2.5 and
                    // range 3 to 5 and 4, so they carry the ground light while the fire light is
                    // off.
                    emberLights(ctx, 5.0f, 4.0f);
                }).ticks(10).screenshot("lights-emission")
                .step("the fire light back", ctx -> {
                    setEnabled(ctx, "fire light", true);
                    setVisible(ctx, "smoke", true);
                    // Puts back exactly the ember values startPlaza set, so later shots see the
                    // original scene.
                    emberLights(ctx, 2.5f, 3.0f);
                });
        // A lower camera beside the fire, turned 30° and pitched 14° upward to frame the smoke
        // column.
        view(s, "the smoke", PLAZA, 4.5, 1.8, -10.5, 30f, -14f);
        // The smoke material starts with lit particles enabled, so the first shot of this pair
        // turns it off and the second turns it back on.
        s.step("smoke not lit", ctx -> setSmokeLit(ctx, false)).ticks(3).screenshot("lights-lit-smoke_off")
                .step("smoke lit", ctx -> setSmokeLit(ctx, true)).ticks(3).screenshot("lights-lit-smoke_on");
        view(s, "the temple door in the mist", PLAZA, 3.5, 1.4, -4.5, 16f, -8f);
        // Every campfire-related name is disabled, including both the circle and shield lights.
        // Only the named temple light, the unnamed searchlight and the moon stay on.
        s.step("only the temple and the searchlight", ctx -> {
                    for (var name : CAMPFIRE) setEnabled(ctx, name, false);
                    // Raises the temple light from 30 to 45 and its volumetric strength from 1.6
                    // to 3, so the beam through the mist stands out.
                    templeLight(ctx, 45.0f, 3.0f);
                }).ticks(10).screenshot("lights-volumetric-fog")
                .step("stop the plaza", ctx -> stopAll());

        // The kila wall — the presets in a row.
        view(s, "the preset wall", GALLERY, 0.5, 2.2, -7.5, 0f, 9f);
        // 50 ticks let the presets reach a steady look before the shot.
        s.step("show the presets", ctx -> startGallery(ctx, GALLERY.get())).ticks(50).screenshot("kila-showcase")
                .step("stop the presets", ctx -> stopAll());

        // The collision site, shot at noon.
        s.server("noon for the stairs", sc -> TestClock.set(sc.level(), 6000L));
        // The camera stands 11.5 blocks along +X and 24.5 along +Z from the stairs origin, turned
        // -32° and pitched 16° down toward the spark source.
        view(s, "the stairs", STAIRS, 11.5, 3.2, 24.5, -32f, 16f);
        // Sparks need 60 ticks to fall, collide and pile up over the steps before the shot.
        s.step("pour sparks over the stairs", ctx -> startSparks(ctx, STAIRS.get())).ticks(60)
                .screenshot("collision-overview")
                .step("stop the sparks", ctx -> stopAll())
                // the rest shoots at night again
                .server("night again", sc -> TestClock.set(sc.level(), 18000L));

        // Has to run before startFoxes: the FOX identifier points at the file this step writes.
        s.step("stage the fox", WikiWorldScenario::stageFox);
        // The camera stands 27.5 blocks toward -Z from the plaza origin, at a low height, facing
        // +Z toward the spot where the foxes spawn.
        view(s, "the foxes", PLAZA, 0.5, 1.5, -27.5, 0f, 8f);
        // With the plaza clock set back to 18000 by the step before, the fox swarm is shot at
        // night under its own blue light.
        s.step("let the foxes loose", ctx -> startFoxes(ctx, PLAZA.get())).ticks(30)
                .screenshot("gltf-animated-swarm")
                .step("stop the foxes", ctx -> stopAll());

        // Teardown steps run in the order they are registered. Effects are destroyed before the
        // client settings are restored and before the blocks under them are cleared.
        s.teardown("stop everything", ctx -> stopAll())
                .teardown("restore the client", ctx -> {
                    // Restores the GUI and the Photon and FOV settings that the first step
                    // changed.
                    HiddenGui.restore(ctx.mc());
                    LightTestConfig.restore();
                    // Same path stageFox writes to. If delete() fails, the file is scheduled for
                    // removal when the JVM exits instead.
                    var fox = new File(LDLib2.getAssetsDir(), "photon/models/uitest_wiki_fox.glb");
                    if (fox.exists() && !fox.delete()) fox.deleteOnExit();
                }).teardownServer("put the world back", sc -> {
                    // getAndSet clears the saved mode, so a second teardown run cannot restore it
                    // twice. It does nothing if the build step never ran.
                    var mode = GAME_MODE.getAndSet(null);
                    if (mode != null) sc.player().setGameMode(mode);
                    var level = sc.level();
                    // The clear sizes match the ones buildPlaza and buildGallery used, so each
                    // site returns to grass and air over the same square.
                    if (PLAZA.get() != null) clear(level, PLAZA.get(), 20, 16);
                    if (GALLERY.get() != null) clear(level, GALLERY.get(), 20, 12);
                    if (STAIRS.get() != null) CollisionBenchScenario.clearSite(level, STAIRS.get());
                    // Gives the claimed spot back last, after all its blocks have been reset.
                    LightSite.release(sc.player());
                });
    }

    /** Move the player to a site and wait until it is drawn. */
    private static void view(ScenarioBuilder s, String name, AtomicReference<BlockPos> site,
                             double dx, double dy, double dz, float yaw, float pitch) {
        // The player's feet go to the site origin's Y plus 1 plus dy, so dy is measured from the
        // top of the floor block. An empty relative set means all coordinates and angles are
        // absolute.
        s.server("go to " + name, sc -> {
            var o = site.get();
            // The final true is passed through to teleportTo after the yaw and pitch.
            sc.player().teleportTo(sc.level(), o.getX() + dx, o.getY() + 1 + dy, o.getZ() + dz,
                    Set.of(), yaw, pitch, true);
        }).ticks(10)
            // wait for the rendered terrain, not just the loaded chunks
            .waitUntil(name + " is drawn", ctx -> ctx.mc().levelRenderer.hasRenderedAllSections())
            .frames(10);
    }

    /** Reset a square to a grass floor with air above it. */
    private static void clear(ServerLevel level, BlockPos o, int half, int height) {
        // With half = 20, this resets a 41 by 41 square of columns. Each column gets grass at the
        // origin's Y and air for height blocks above it.
        var air = Blocks.AIR.defaultBlockState();
        var grass = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                // Flag 2 sends the change to clients without triggering neighbour updates. This
                // avoids cascades such as physics or shape updates while large areas are
                // rewritten.
                level.setBlock(o.offset(x, 0, z), grass, 2);
                for (int y = 1; y <= height; y++) {
                    level.setBlock(o.offset(x, y, z), air, 2);
                }
            }
        }
    }

    /**
     * Fills an inclusive box whose corners may be given in any order, since min and max sort each
     * axis. For example, x0 = 13 and x1 = -13 still covers all 27 columns.
     */
    private static void fill(ServerLevel level, BlockPos o, int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    level.setBlock(o.offset(x, y, z), state, 2);
    }

    /**
     * The night stage: a stone plaza with quartz pillars, benches, barrels, an unlit campfire and a
     * small hollow temple whose door faces the camera.
     */
    private static void buildPlaza(ServerLevel level, BlockPos o) {
        // Clears 20 blocks around the origin, which is wider than the plaza's ±13 floor and the
        // temple's roof overhang.
        clear(level, o, 20, 16);
        // floor
        fill(level, o, -13, 0, -13, 13, 0, 13, Blocks.POLISHED_ANDESITE.defaultBlockState());
        // A smooth stone path from the campfire area toward the temple door, laid over the
        // andesite floor.
        fill(level, o, -4, 0, -7, 4, 0, 1, Blocks.SMOOTH_STONE.defaultBlockState());
        // border and low walls
        fill(level, o, -13, 0, -13, 13, 0, -13, Blocks.STONE_BRICKS.defaultBlockState());
        fill(level, o, -13, 0, -13, -13, 0, 13, Blocks.STONE_BRICKS.defaultBlockState());
        fill(level, o, 13, 0, -13, 13, 0, 13, Blocks.STONE_BRICKS.defaultBlockState());
        fill(level, o, -12, 1, -12, -12, 1, 4, Blocks.STONE_BRICK_WALL.defaultBlockState());
        fill(level, o, 12, 1, -12, 12, 1, 4, Blocks.STONE_BRICK_WALL.defaultBlockState());
        // the temple: a hollow shell of stone bricks with a plank floor and a slab roof
        fill(level, o, -8, 1, 6, 8, 8, 13, Blocks.STONE_BRICKS.defaultBlockState());
        fill(level, o, -7, 1, 7, 7, 7, 12, Blocks.AIR.defaultBlockState());
        // The floor fill at y 0 swaps the andesite inside the temple for planks.
        fill(level, o, -7, 0, 7, 7, 0, 12, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        // The slab roof sits at y 9, right above the shell's top, and overhangs it by one block on
        // every side.
        fill(level, o, -9, 9, 5, 9, 9, 14, Blocks.DARK_OAK_SLAB.defaultBlockState());
        // openings in the front wall: the door and two windows
        fill(level, o, -1, 1, 6, 1, 4, 6, Blocks.AIR.defaultBlockState());
        fill(level, o, -6, 4, 6, -4, 6, 6, Blocks.AIR.defaultBlockState());
        fill(level, o, 4, 4, 6, 6, 6, 6, Blocks.AIR.defaultBlockState());
        // chiseled pillars at the front corners
        fill(level, o, -8, 1, 6, -8, 8, 6, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        fill(level, o, 8, 1, 6, 8, 8, 6, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        // bookshelves along the back wall
        fill(level, o, -6, 1, 11, 6, 1, 11, Blocks.BOOKSHELF.defaultBlockState());
        // a step in front of the door
        fill(level, o, -2, 1, 5, 2, 1, 5, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        // four quartz pillars with chiseled caps
        for (int x : new int[] {-10, 10}) {
            // Places four pillars at x ±10 and z -8 and 2, each five blocks tall with a chiseled
            // cap at y 6.
            for (int z : new int[] {-8, 2}) {
                fill(level, o, x, 1, z, x, 5, z, Blocks.QUARTZ_PILLAR.defaultBlockState());
                level.setBlock(o.offset(x, 6, z), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(), 2);
            }
        }
        // benches and barrels
        fill(level, o, -6, 1, -9, -3, 1, -9, Blocks.SPRUCE_SLAB.defaultBlockState());
        fill(level, o, 3, 1, -9, 6, 1, -9, Blocks.SPRUCE_SLAB.defaultBlockState());
        // The two barrels sit beside the rear pillars at z 4.
        level.setBlock(o.offset(-9, 1, 4), Blocks.BARREL.defaultBlockState(), 2);
        level.setBlock(o.offset(9, 1, 4), Blocks.BARREL.defaultBlockState(), 2);
        // an unlit campfire: the particles play the fire
        level.setBlock(o.offset(0, 1, -3), Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false), 2);
    }

    /** A blackstone hall with a back wall and a ledge in front of it. */
    private static void buildGallery(ServerLevel level, BlockPos o) {
        // The hall floor spans z -12 to 4, and the back wall stands at z 4, nine blocks tall. The
        // camera sits at z -7.5 facing +Z toward that wall.
        clear(level, o, 20, 12);
        fill(level, o, -18, 0, -12, 18, 0, 4, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // The wall reuses the floor's edge row at z 4 and rises from y 1 to y 9.
        fill(level, o, -18, 1, 4, 18, 9, 4, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // a slab ledge along the wall
        fill(level, o, -18, 1, 3, 18, 1, 3, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.BOTTOM));
    }

    /** Start an effect and remember it, so stopAll can destroy it. */
    private static BlockEffectExecutor play(TestContext ctx, BlockPos at, double dx, double dy, double dz, IFXObject... objects) {
        // Each call wraps its objects in a fresh FX, so objects passed together share one executor
        // and move as one effect.
        var fx = new FX();
        for (var object : objects) fx.getFxData().objects().add(object);
        var executor = new BlockEffectExecutor(fx, ctx.requirePlayer().level(), at);
        // The offset is added to the block position. An offset of 0.5 on x and z centres the
        // effect on the block.
        executor.setOffset(dx, dy, dz);
        // several effects may share one block position
        executor.setAllowMulti(true);
        // allowMulti is set before start, because the plaza places the searchlight, the moon and
        // the mist all at the same origin block.
        executor.start();
        // Every executor is tracked, even one whose runtime is still null, so stopAll and the name
        // lookups see every effect.
        RUNNING.add(executor);
        return executor;
    }

    /**
     * Destroys the runtime of every tracked executor that has one, then empties the list, so the
     * next scene starts with no effects left over.
     */
    private static void stopAll() {
        for (var executor : RUNNING) {
            if (executor.getRuntime() != null) executor.getRuntime().destroy(true);
        }
        // The list is cleared even for executors that had no runtime, so none of them is visited
        // again.
        RUNNING.clear();
    }

    // ── builders ─────────────────────────────────────────────────────────────

    private static LightObject light(LightConfig.Type type, int rgb, float intensity, float range,
                                     float x, float y, float z) {
        // Every light loops with a lifetime of 200 and a source radius of 0.3, so it stays on for
        // as long as its effect runs.
        var light = new LightObject();
        var c = light.config;
        c.setType(type);
        c.setLooping(true);
        c.setLifetime(200);
        // Unpacks 0xRRGGBB into 0-1 channels. For example, 0xFF8A3D gives 255/255 = 1.0, 138/255 ≈
        // 0.54 and 61/255 ≈ 0.24; the last two arguments are both 1.
        c.setColor(new HDRConstantColor(new HDRColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f, 1f, 1f)));
        c.setIntensity(NumberFunction.constant(intensity));
        c.setRange(NumberFunction.constant(range));
        c.setSourceRadius(0.3f);
        // The position is local to the executor's block plus its offset, so 1.2 lifts the fire
        // light above the campfire block.
        light.transform().localPosition(new Vector3f(x, y, z));
        return light;
    }

    private static void startPlaza(TestContext ctx, BlockPos o) {
        // Clears any earlier scene first, so running this step twice does not stack two campfires.
        stopAll();
        // The campfire: a flickering point light, embers, flames and smoke.
        var fire = light(LightConfig.Type.Point, 0xFF8A3D, 5f, 9f, 0, 1.2f, 0);
        // The name is the key that setEnabled, setVisible and the CAMPFIRE list use to find this
        // light later.
        fire.setName("fire light");
        fire.config.setFlicker(0.3f);
        var embers = new ParticleEmitter();
        embers.setName("embers");
        var ec = embers.config;
        ec.setLooping(true);
        ec.setDuration(100);
        // Embers live a random 30 to 50 ticks and rise at 0.8 to 1.8 along an 18° cone.
        ec.setStartLifetime(new RandomConstant(30, 50));
        ec.setStartSpeed(new RandomConstant(0.8, 1.8));
        ec.setStartSize(new NumberFunction3(0.08d, 0.08d, 0.08d));
        ec.setStartColor(NumberFunction.color(0xFFFF9A3C));
        ec.setMaxParticles(300);
        var cone = new Cone();
        cone.setAngle(18f);
        ec.shape.setShape(cone);
        ec.shape.setScale(new NumberFunction3(0.5d, 0.5d, 0.5d));
        // At 2.5 embers per tick and up to 50 ticks each, about 125 embers are alive at once,
        // below the cap of 300.
        ec.emission.setEmissionRate(NumberFunction.constant(2.5f));
        // some of the embers carry a light of their own
        ec.lightEmission.setEnable(true);
        ec.lightEmission.setMaxLights(24);
        // With a ratio of 0.35, about a third of the embers get a light, but never more than 24.
        ec.lightEmission.setRatio(0.35f);
        ec.lightEmission.setIntensity(NumberFunction.constant(2.5f));
        ec.lightEmission.setRange(NumberFunction.constant(3));
        // Replaces the renderer's materials with the sparks preset material.
        material(ec, KilaPresets.SPARKS.create());

        // The flames reuse the gallery's FIRE showcase emitter, with only the start size enlarged
        // to 0.9.
        var flames = KilaGalleryScenario.showcase(KilaPresets.FIRE);
        flames.setName("flames");
        flames.config.setStartSize(new NumberFunction3(0.9d, 0.9d, 0.9d));

        // slow, large smoke puffs above the fire, drawn lit
        var smoke = new ParticleEmitter();
        smoke.setName("smoke");
        var sc = smoke.config;
        sc.setLooping(true);
        sc.setDuration(100);
        // Smoke lives a fixed 70 ticks, and at 0.6 per tick about 42 puffs are alive at once, well
        // below the cap of 120.
        sc.setStartLifetime(NumberFunction.constant(70));
        sc.setStartSpeed(NumberFunction.constant(0.6f));
        sc.setStartSize(new NumberFunction3(1.8d, 1.8d, 1.8d));
        // In ARGB, alpha 0x90 is 144 of 255, or about 56 % opacity.
        sc.setStartColor(NumberFunction.color(0x90585858)); // translucent grey
        sc.setMaxParticles(120);
        sc.shape.setScale(new NumberFunction3(0.4d, 0.1d, 0.4d));
        sc.emission.setEmissionRate(NumberFunction.constant(0.6f));
        var smokeTexture = new TextureMaterial();
        // The lit flag starts on here; setSmokeLit finds this same material on the running emitter
        // to switch it.
        smokeTexture.getLitParticles().setEnable(true);
        smokeTexture.getLitParticles().intensity = 3.0f;
        material(sc, smokeTexture);
        smoke.transform().localPosition(new Vector3f(0, 1.6f, 0));

        // The campfire block is built at (0, 1, -3) from the plaza origin. All four campfire
        // objects share this one executor, centred on that block.
        play(ctx, o.offset(0, 1, -3), 0.5, 0.1, 0.5, fire, embers, flames, smoke);
        // A horizontal magic circle and an energy shield beside the fire, each with its own light.
        var portal = KilaGalleryScenario.showcase(KilaPresets.MAGIC_CIRCLE);
        portal.config.setStartSize(new NumberFunction3(3.2d, 3.2d, 3.2d));
        // The Horizontal mode lays the circle flat on the floor.
        portal.config.renderer.setRenderMode(ParticleRendererSetting.Mode.Horizontal);
        var circleLight = light(LightConfig.Type.Point, 0xB45CFF, 12f, 8f, 0, 1.2f, 0);
        circleLight.setName("circle light");
        // The circle and the shield stand six blocks to either side of the fire, each with its own
        // named light.
        play(ctx, o.offset(-6, 1, -2), 0.5, 0.05, 0.5, portal, circleLight);
        var shield = KilaGalleryScenario.showcase(KilaPresets.ENERGY_SHIELD);
        shield.config.setStartSize(new NumberFunction3(2.4d, 2.4d, 2.4d));
        var shieldLight = light(LightConfig.Type.Point, 0x45D7FF, 10f, 8f, 0, 0.6f, 0);
        shieldLight.setName("shield light");
        play(ctx, o.offset(6, 1, -2), 0.5, 0.9, 0.5, shield, shieldLight);
        // The temple interior: a bright volumetric point light.
        var inside = light(LightConfig.Type.Point, 0xFFC27A, 30f, 14f, 0, 0, 0);
        inside.setName("temple light");
        inside.config.getVolumetric().setEnable(true);
        inside.config.getVolumetric().setStrength(NumberFunction.constant(1.6f));
        // Placed at (0, 4, 9), which is inside the hollow temple (x -7 to 7, y 1 to 7, z 7 to 12).
        // Its light reaches the plaza through the door and windows.
        play(ctx, o.offset(0, 4, 9), 0.5, 0.5, 0.5, inside);
        // A volumetric searchlight from high above the plaza, aimed at the temple front.
        var spot = light(LightConfig.Type.Spot, 0xA9C8FF, 80f, 34f, 0, 0, 0);
        spot.config.setInnerAngle(8f);
        spot.config.setOuterAngle(14f);
        spot.config.getVolumetric().setEnable(true);
        spot.config.getVolumetric().setStrength(NumberFunction.constant(1.2f));
        var from = new Vector3f(-14f, 15f, -12f);
        // Both vectors are relative to the plaza origin. The beam runs from high above the -X, -Z
        // corner down to a point on the floor near the temple door.
        var target = new Vector3f(9f, 0f, -4f);
        // rotate the light's -Y axis onto the beam direction
        spot.transform().localRotation(new Quaternionf().rotationTo(new Vector3f(0, -1, 0), target.sub(from, new Vector3f()).normalize()));
        // The offset places the executor exactly at from, plus 0.5 to centre it on the block, so
        // the rotation above aims from that point.
        play(ctx, o, from.x + 0.5, from.y, from.z + 0.5, spot);
        // dim moonlight that casts no shadows
        var moon = light(LightConfig.Type.Point, 0x6F86C8, 3f, 46f, 0, 0, 0);
        moon.config.setCastShadows(false);
        // Hung 26 blocks up with a range of 46, so it reaches the whole plaza floor.
        play(ctx, o, 0.5, 26.0, -4.5, moon);
        // A box of noisy mist over the plaza.
        var mist = new FogVolumeObject();
        mist.setName("mist");
        var mc = mist.config;
        mc.setShape(FogVolumeConfig.Shape.Box);
        mc.setLooping(true);
        mc.setDensity(NumberFunction.constant(1f));
        mc.setAbsorption(0.2f);
        mc.setEdgeFalloff(0.4f);
        mc.getNoise().setEnable(true);
        mc.getNoise().setScale(3f);
        // The box is scaled to 26 by 7 by 22, about the plaza's 27-block floor, and centred 3.2
        // blocks up so it covers the lower air.
        mist.transform().localScale(new Vector3f(26f, 7f, 22f));
        play(ctx, o, 0.5, 3.2, -1.5, mist);
    }

    /** Replace the renderer's materials with the given one. */
    private static void material(ParticleConfig config, IMaterial material) {
        // Clearing first leaves exactly one material. setSmokeLit relies on this when it reads
        // getFirst().
        config.renderer.getMaterials().clear();
        config.renderer.getMaterials().add(new MaterialSetting(material));
    }

    /** Toggle the running smoke's lit flag. */
    private static void setSmokeLit(TestContext ctx, boolean lit) {
        for (var executor : RUNNING) {
            var runtime = executor.getRuntime();
            if (runtime == null) continue;
            for (var object : runtime.objects.values()) {
                // Matches only emitters named smoke, so the embers and flames are left alone.
                if (!(object instanceof ParticleEmitter emitter) || !"smoke".equals(emitter.getName())) continue;
                // Only a TextureMaterial has the lit-particle switch; any other first material is
                // skipped.
                if (emitter.config.renderer.getMaterials().getFirst().getMaterial() instanceof TextureMaterial texture) {
                    texture.getLitParticles().setEnable(lit);
                }
            }
        }
    }

    /** Enable or disable every running object with the given name. */
    private static void setEnabled(TestContext ctx, String name, boolean on) {
        // Works on live runtimes, so it changes effects that are already running; executors
        // without a runtime are skipped.
        for (var executor : RUNNING) {
            var runtime = executor.getRuntime();
            if (runtime == null) continue;
            for (var object : runtime.objects.values()) {
                // Only FXObject instances are matched. Other IFXObject types with the same name
                // are left untouched.
                if (object instanceof FXObject fx && name.equals(fx.getName())) {
                    fx.setEnabled(on);
                }
            }
        }
    }

    /** Show or hide every running object with the given name. */
    private static void setVisible(TestContext ctx, String name, boolean visible) {
        for (var executor : RUNNING) {
            var runtime = executor.getRuntime();
            if (runtime == null) continue;
            for (var object : runtime.objects.values()) {
                // Unlike setEnabled, this matches any runtime object by name and changes only its
                // self-visible flag.
                if (name.equals(object.getName())) object.setSelfVisible(visible);
            }
        }
    }

    /** Retune the light emission of the running embers. */
    private static void emberLights(TestContext ctx, float intensity, float range) {
        for (var executor : RUNNING) {
            var runtime = executor.getRuntime();
            if (runtime == null) continue;
            for (var object : runtime.objects.values()) {
                if (object instanceof ParticleEmitter emitter && "embers".equals(emitter.getName())) {
                    // Changes the live emitter's config, so the new light intensity and range take
                    // effect while the effect keeps running.
                    emitter.config.lightEmission.setIntensity(NumberFunction.constant(intensity));
                    emitter.config.lightEmission.setRange(NumberFunction.constant(range));
                }
            }
        }
    }

    /** Retune the live temple light's intensity and volumetric strength. */
    private static void templeLight(TestContext ctx, float intensity, float volumetric) {
        for (var executor : RUNNING) {
            var runtime = executor.getRuntime();
            if (runtime == null) continue;
            for (var object : runtime.objects.values()) {
                if (object instanceof LightObject light && "temple light".equals(light.getName())) {
                    // Sets the light's runtime values rather than its config, which is how the
                    // temple light is retuned while it keeps running.
                    light.runtime().intensity.set(NumberFunction.constant(intensity));
                    light.runtime().volumetricStrength.set(NumberFunction.constant(volumetric));
                }
            }
        }
    }

    /** The gallery wall: a row of presets, with three floor effects in front of it. */
    private static void startGallery(TestContext ctx, BlockPos o) {
        stopAll();
        var ids = List.of(KilaPresets.FIRE, KilaPresets.CHARGE_ORB, KilaPresets.PORTAL,
                KilaPresets.ENERGY_SHIELD, KilaPresets.LIGHTNING, KilaPresets.SHOCKWAVE, KilaPresets.TOON_FIRE);
        for (int i = 0; i < ids.size(); i++) {
            var id = ids.get(i);
            // With seven presets, (7 - 1) / 2.0 = 3, so x runs from (0 - 3) × 2.6 = -7.8 to 7.8 in
            // steps of 2.6. The +0.5 below centres each one on a block.
            double x = (i - (ids.size() - 1) / 2.0) * 2.6; // centered in the hall
            // Presets whose target is MESH are placed at 2.2 and all others at 2.4; all sit at z
            // -1.5, in front of the ledge.
            play(ctx, o, x + 0.5, id.target() == KilaPresets.Target.MESH ? 2.2 : 2.4, -1.5,
                    KilaGalleryScenario.showcase(id));
        }
        var circle = KilaGalleryScenario.showcase(KilaPresets.MAGIC_CIRCLE);
        circle.config.setStartSize(new NumberFunction3(3.2d, 3.2d, 3.2d));
        circle.config.renderer.setRenderMode(ParticleRendererSetting.Mode.Horizontal);
        // At 1.05 the circle lies just above the floor's top face at 1.0, which keeps it from
        // sinking into the blocks.
        play(ctx, o, 0.5, 1.05, -2.5, circle);
        var ground = KilaGalleryScenario.showcase(KilaPresets.GROUND_CIRCLE);
        // The ground circle and the caustics take the two front corners at x -8.5 and 8.5, further
        // toward the camera than the row.
        play(ctx, o, -8.5, 1.05, -5.5, ground);
        var scan = KilaGalleryScenario.showcase(KilaPresets.CAUSTICS);
        play(ctx, o, 8.5, 1.05, -5.5, scan);
    }

    /** Sparks that collide with and bounce over the stairs, some of them carrying light. */
    private static void startSparks(TestContext ctx, BlockPos o) {
        stopAll();
        var sparks = new ParticleEmitter();
        var c = sparks.config;
        c.setLooping(true);
        c.setDuration(100);
        c.setStartLifetime(new RandomConstant(50, 80));
        c.setStartSpeed(new RandomConstant(3, 7));
        c.setStartSize(new NumberFunction3(0.2d, 0.2d, 0.2d));
        c.setStartColor(NumberFunction.color(0xFFFFB050));
        c.setMaxParticles(2000);
        // World space keeps emitted sparks in place in the world instead of moving with the
        // emitter.
        c.setSimulationSpace(ParticleConfig.Space.World);
        var cone = new Cone();
        cone.setAngle(30f);
        c.shape.setShape(cone);
        c.emission.setEmissionRate(NumberFunction.constant(20));
        var physics = c.physics;
        physics.setEnable(true);
        physics.setHasCollision(true);
        // Gravity pulls the sparks down onto the blocks, where collision and bounce take over.
        physics.setGravity(NumberFunction.constant(1.2f));
        physics.setBounceChance(NumberFunction.constant(1));    // every hit bounces
        // Each bounce keeps a rate of 0.45, and 0.8 friction is applied after a hit, so sparks
        // settle quickly on the steps.
        physics.setBounceRate(NumberFunction.constant(0.45f));
        physics.setCollidedFriction(NumberFunction.constant(0.8f));
        c.lightEmission.setEnable(true);
        c.lightEmission.setMaxLights(64);
        // A ratio of 0.08 gives about one spark in twelve a light, capped at 64 lights.
        c.lightEmission.setRatio(0.08f);
        c.lightEmission.setIntensity(NumberFunction.constant(3));
        c.lightEmission.setRange(NumberFunction.constant(2.5f));
        material(c, KilaPresets.SPARKS.create());
        var glow = light(LightConfig.Type.Point, 0xFF9A3C, 18f, 10f, 0, 0.5f, 0);
        // The emitter and its orange glow share one executor, placed 16.5, 6 and 31.5 blocks from
        // the stairs origin. The stairs camera points toward this spot.
        play(ctx, o, 16.5, 6.0, 31.5, sparks, glow);
    }

    /** Write the fox model into the assets dir; teardown deletes it again. */
    private static void stageFox(TestContext ctx) {
        var bytes = AnimatedGltfRenderScenario.readFixture();
        // Stops the step with that message if the fixture bytes could not be read, before anything
        // is written.
        ctx.require("fox.glb was found", bytes != null);
        var target = new File(
                LDLib2.getAssetsDir(),
                "photon/models/uitest_wiki_fox.glb");
        try {
            // Creates any missing parent folders first, so the write also works on a fresh assets
            // directory.
            Files.createDirectories(target.getParentFile().toPath());
            Files.write(target.toPath(), bytes);
        } catch (IOException e) {
            // Rethrown unchecked, so the step fails with the I/O cause attached.
            throw new IllegalStateException("could not stage the fox", e);
        }
    }

    /** A burst of nine animated hologram foxes on the plaza floor. */
    private static void startFoxes(TestContext ctx, BlockPos o) {
        stopAll();
        var foxes = new ParticleEmitter();
        var config = foxes.config;
        config.setLooping(true);
        config.setDuration(400);
        // Lifetime equals the duration of 400, and start speed is 0, so each fox stays where it
        // spawned for the whole shot.
        config.setStartLifetime(NumberFunction.constant(400));
        config.setStartSpeed(NumberFunction.constant(0));
        config.setStartSize(new NumberFunction3(0.02d, 0.02d, 0.02d));
        // The cap of 9 matches the burst count, and the emission rate is 0, so the single burst is
        // the only source of foxes.
        config.setMaxParticles(9);
        config.shape.setShape(new Box());
        // A Box with a Y scale of 0 spreads the foxes over a flat 10 by 2 area on the floor.
        config.shape.setScale(new NumberFunction3(10, 0, 2));
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(9));
        // One burst at time 0 with one cycle spawns all nine foxes at once, as soon as the effect
        // starts.
        burst.cycles = 1;
        config.emission.getBursts().add(burst);
        // the animated fox model, each particle at its own phase
        var animated = new AnimatedGltfModelSource(FOX);
        // Each particle gets its own phase, so the foxes do not move in step; 32 frames of the
        // animation are used.
        animated.setPerParticlePhase(true);
        animated.setFrames(32);
        var renderer = config.renderer;
        renderer.setRenderMode(ParticleRendererSetting.Mode.Model);
        renderer.setModel(new MeshData(animated));
        // Model mode draws the glTF mesh for each particle, with GPU instancing turned on for this
        // renderer.
        renderer.setUseGPUInstance(true);
        material(config, KilaPresets.HOLOGRAM.create());
        var fox_light = light(LightConfig.Type.Point, 0x45D7FF, 8f, 10f, 0, 1.5f, 0);
        // The swarm is centred 21.5 blocks toward -Z from the plaza origin, about six blocks in
        // front of the fox camera at -27.5. The blue light hovers 1.5 blocks above it.
        play(ctx, o, 0.5, 0.05, -21.5, foxes, fox_light);
    }
}
