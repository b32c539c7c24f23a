/*
 * Drives the photon FX editor through a scripted UI test. It opens the editor in a ModularUI
 * screen and saves its appearance settings. It then registers the same four rounds twice, first
 * with the editor docked and then popped out. Each round loads a one-particle project, freezes the
 * simulation and records a screenshot and the scene's viewport region. A final step compares the
 * screenshots, and teardown docks the editor, restores the settings and deletes the written asset.
 * Steps share state through TestContext keys: "editorWindow", "editor", "preferOsWindow", "bounds"
 * and "scene_<host>".
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.editor.resource.FilePath;
import com.lowdragmc.lowdraglib2.editor.settings.AppearanceSettings;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.gui.ui.window.WindowBounds;
import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.IMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.ShaderGraphMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaTexture;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaTextures;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.export.KilaGraphExport;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.shadergraph.runtime.ShaderGraphRuntime;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.resource.ShaderGraphResource;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/// Captures the editor's scene with a single quad under several materials, once docked in the game
/// window and once popped out into its own OS window, and compares the captures of each host.
///
/// ```java
/// for each host:
///     base ──► solid ──► haze as a KilaMaterial ──► haze as a ShaderGraphMaterial
/// ```
@LDLRegisterClient(name = "editor_os_window_scene", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class EditorOsWindowSceneScenario implements UIScenario {

    /// Where the quad is placed and what the camera looks at.
    private static final Vector3f CENTRE = new Vector3f(0.5f, 0.6f, 0.5f);
    /// The size the OS window is set to.
    private static final int WINDOW_WIDTH = 1100;
    /**
     * Paired with WINDOW_WIDTH in setSize; the later size check fails if the game window is also
     * exactly 1100x900.
     */
    private static final int WINDOW_HEIGHT = 900;
    /// How many changed pixels the solid quad must show to count as drawn.
    private static final int MIN_DRAWN_PIXELS = 3_000;
    /// The name of the shader-graph asset written for the graph round.
    private static final String GRAPH_FILE = "uitest_os_window_haze";

    /**
     * Only registers steps: capture and round add steps to the builder and run nothing, so steps
     * execute in the order written here.
     */
    @Override
    public void define(ScenarioBuilder s) {
        s.openModularUI("photon editor", ctx -> {
                    var editor = EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new);
                    // Kept so the pop-out step and teardown reach the same EditorWindow.
                    ctx.put("editorWindow", editor);
                    // Keep Esc and the inventory key from closing the editor during the test.
                    return new ModularUI(UI.of(editor.setId("fx_editor")))
                            .shouldCloseOnEsc(false)
                            .shouldCloseOnKeyInventory(false);
                })
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("remember the editor's window settings", ctx -> {
                    // The preceding waitUntil guarantees at least one FXEditor is found when this
                    // runs.
                    var editor = ctx.query().type(FXEditor.class).one().as(FXEditor.class);
                    ctx.put("editor", editor);
                    // Without appearance settings, neither key is stored, and teardown then skips
                    // restoring them.
                    AppearanceSettings.of(editor).ifPresent(settings -> {
                        ctx.put("preferOsWindow", settings.isPreferOsWindow());
                        var bounds = settings.getEditorWindowBounds();
                        // A null bounds is replaced by a sentinel with minimum origin and zero
                        // size, so teardown writes a value back rather than keeping bounds set
                        // during the pop-out.
                        ctx.put("bounds", bounds != null ? bounds : new WindowBounds(Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0));
                    });
                });

        // The same rounds run docked and in the OS window.
        capture(s, "docked", null);

        // Runs only after all docked rounds are registered, so those screenshots come from the
        // game window.
        s.step("pop the editor out into its own window", ctx -> {
                    var editor = (EditorWindow) ctx.get("editorWindow");
                    ctx.require("the editor opened in an OS window", editor.popOutToOsWindow());
                    var host = EditorWindow.osWindowOf(FXEditor.WINDOW_ID);
                    ctx.require("the OS window is registered", host != null && host.window() != null);
                    // Called only after both requirements, because host or its window may be null.
                    host.window().setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
                })
                .frames(30)
                .step("the window draws at its own size", ctx -> {
                    // Null when no OS window is registered under FXEditor.WINDOW_ID.
                    var surface = windowSurface();
                    ctx.require("the OS window has a surface", surface != null);
                    var target = surface.target();
                    var game = ctx.mc().getWindow();

                    // Passes if either dimension differs; for example, 1100x900 against a
                    // 1920x1080 game window passes.
                    ctx.check("its target is not the game window's size",
                            target.width != game.getWidth() || target.height != game.getHeight(),
                            "!= " + game.getWidth() + "x" + game.getHeight(),
                            target.width + "x" + target.height);
                });
        // The function ignores its context and looks the OS window up again at each capture.
        capture(s, "window", c -> windowSurface());

        // Runs after both hosts' eight screenshots have been taken.
        s.step("compare the captures", ctx -> {
            compare(ctx, "docked");
            compare(ctx, "window");
        });

        // Docking is skipped when the editor is already docked or was never opened.
        s.teardown("dock back and restore the settings", ctx -> {
            var editor = (EditorWindow) ctx.get("editorWindow");
            if (editor != null && editor.isInOsWindow()) editor.dockIntoGameWindow();

            // Drop the test project and put the remembered window settings back.
            var fxEditor = (FXEditor) ctx.get("editor");
            if (fxEditor != null) {
                // Closes the project the last round loaded before the saved settings are written
                // back.
                fxEditor.closeCurrentProject(false, null);
                AppearanceSettings.of(fxEditor).ifPresent(settings -> {
                    var prefer = (Boolean) ctx.get("preferOsWindow");
                    var bounds = (WindowBounds) ctx.get("bounds");
                    if (prefer != null) settings.setPreferOsWindow(prefer);
                    if (bounds != null) settings.setEditorWindowBounds(bounds);
                });
            }

            // Remove the shader-graph asset written by the graph rounds.
            var file = graphFile();
            // The cached graph is dropped before the file is deleted, so no stale read survives.
            ShaderGraphRuntime.invalidate(new FilePath(file));
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        });
    }

    /// The four rounds for one host; a null [surface] captures the game window.
    private static void capture(ScenarioBuilder s, String host, @Nullable Function<TestContext, UISurface> surface) {
        // The base round passes no material, loading an empty project that every other capture is
        // diffed against.
        round(s, host, "base", null, surface);
        round(s, host, "solid", EditorOsWindowSceneScenario::solid, surface);
        round(s, host, "haze", EditorOsWindowSceneScenario::haze, surface);
        round(s, host, "graph", EditorOsWindowSceneScenario::hazeGraph, surface);
    }

    /**
     * Registers load, 20 frames, pause, 10 frames, then a screenshot named like
     * "osw_docked_solid", which compare loads by the same pattern.
     */
    private static void round(ScenarioBuilder s, String host, String name, @Nullable Supplier<IMaterial> build,
                              @Nullable Function<TestContext, UISurface> surface) {
        var shot = "osw_" + host + "_" + name;
        s.step("load " + shot, ctx -> load(ctx, build))
                .frames(20)
                .step("pause " + shot, ctx -> {
                    var scene = editor(ctx).sceneView;
                    // Pausing and simulating to 10 puts every round at the same simulated time,
                    // whatever frame the capture lands on.
                    scene.particleManager.pause();
                    scene.simulateTo(10);

                    // The scene viewport in surface pixels, used to bound the comparison.
                    var rect = scene.sceneEditor;
                    // guiScale turns GUI units into surface pixels; at x 100, width 200 and scale
                    // 2 the region spans 200 to 600. The key is overwritten each round, so compare
                    // sees the last round's region.
                    var scale = UISurface.of(rect.getModularUI()).guiScale();
                    ctx.put("scene_" + host, new ScreenshotCompare.Region(
                            (int) (rect.getPositionX() * scale),
                            (int) (rect.getPositionY() * scale),
                            (int) ((rect.getPositionX() + rect.getSizeWidth()) * scale),
                            (int) ((rect.getPositionY() + rect.getSizeHeight()) * scale)));
                })
                .frames(10);
        // No surface function means the game window itself is captured.
        if (surface == null) {
            s.screenshot(shot);
        } else {
            s.screenshotSurface(shot, surface);
        }
    }

    /// Loads a fresh project; with a material, it holds one emitter that bursts a single quad at [#CENTRE].
    private static void load(TestContext ctx, @Nullable Supplier<IMaterial> build) {
        // A new project each round keeps earlier rounds' emitters out of the picture.
        var project = new FXProject();
        if (build != null) {
            var emitter = new ParticleEmitter();
            var config = emitter.config;
            // Lifetime and duration of 200, zero speed and a zero-scale shape keep the single
            // particle at the emitter position for the whole capture.
            config.setLooping(true);
            config.setDuration(200);
            config.setStartLifetime(NumberFunction.constant(200));
            config.setStartSpeed(NumberFunction.constant(0));
            config.setStartSize(new NumberFunction3(3, 3, 3));
            // At most one particle can be alive, so the burst yields exactly one quad.
            config.setMaxParticles(1);
            config.shape.setScale(new NumberFunction3(0, 0, 0));
            // No continuous emission: the one particle comes from a single burst at t = 0.
            config.emission.setEmissionRate(NumberFunction.constant(0));
            var burst = new EmissionSetting.Burst();
            burst.time = 0;
            burst.setCount(NumberFunction.constant(1));
            burst.cycles = 1;
            config.emission.getBursts().add(burst);
            // Cleared first so only the supplied material renders the particle.
            config.renderer.getMaterials().clear();
            config.renderer.getMaterials().add(new MaterialSetting(build.get()));
            // A copy of CENTRE is passed, leaving the shared constant untouched.
            emitter.transform().localPosition(new Vector3f(CENTRE));
            project.getFx().getFxData().objects().add(emitter);
        }
        var editor = editor(ctx);
        // The current project is closed before the new one is loaded.
        editor.closeCurrentProject(false, null);
        editor.loadProject(project, null);

        // When the scene has no renderer, the camera is left where it was.
        var renderer = (WorldSceneRenderer) editor.sceneView.sceneEditor.scene.getRenderer();
        if (renderer != null) {
            // Aims the camera at CENTRE, the same point the emitter sits on, so the quad is in
            // view.
            renderer.setCameraLookAt(new Vector3f(CENTRE), 9, 1.2, 1);
        }
    }

    private static IMaterial solid() {
        var material = unlit();
        // A white texture tinted by a bright color makes the quad stand out sharply from the empty
        // base.
        material.main.texture.texture = KilaTextures.WHITE;
        material.color = new HDRColor(1, 0.4f, 0.05f, 1, 1);
        return material;
    }

    /// A screen distortion with zero strength, which should leave the picture unchanged.
    private static IMaterial haze() {
        var material = unlit();
        material.main.texture.texture = KilaTextures.WHITE;
        material.screenDistortion.setEnable(true);
        // A noise texture is set so the distortion pass has input, but zero strength should shift
        // no pixels.
        material.screenDistortion.texture.noise(KilaTexture.Noise.GRADIENT, 3);
        material.screenDistortion.strength.value = 0;
        return material;
    }

    /// The same haze as [#haze], written out as a shader-graph asset and loaded through
    /// [ShaderGraphMaterial].
    private static IMaterial hazeGraph() {
        // The cast holds because haze builds its material through unlit; the export yields a graph
        // and a render state.
        var result = KilaGraphExport.export((KilaMaterial) haze());

        var file = graphFile();
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();

        // The asset is an NBT pair of type and data.
        var tag = new CompoundTag();
        tag.put("data", ShaderGraphResource.INSTANCE.serializeGraph(result.graph()));
        tag.putString("type", ShaderGraphResource.INSTANCE.getName());
        try {
            // An IOException is rethrown as IllegalStateException, which fails the load step.
            NbtIo.write(tag, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + file, e);
        }
        // Drop any cached read of the previous contents.
        ShaderGraphRuntime.invalidate(new FilePath(file));

        var material = new ShaderGraphMaterial(new FilePath(file));
        // The export's render state is applied so the graph material draws like the Kila material.
        material.setRenderState(result.renderState());
        return material;
    }

    private static File graphFile() {
        // Both this round and teardown call graphFile, so the file deleted is the one written.
        return new File(LDLib2.getAssetsDir(), "ldlib2/resources/global/"
                + GRAPH_FILE + ShaderGraphResource.INSTANCE.getFileExtension());
    }

    private static KilaMaterial unlit() {
        var material = new KilaMaterial();
        // World light and fog are off so the captured color depends only on the material.
        material.worldLight = false;
        material.fog = false;
        return material;
    }

    /// The checks for one host: the solid quad is on screen, and neither form of the haze
    /// changes the picture inside the quad.
    private static void compare(TestContext ctx, String host) {
        var base = ScreenshotCompare.load(ctx, "osw_" + host + "_base");
        var solid = ScreenshotCompare.load(ctx, "osw_" + host + "_solid");
        ctx.require("the " + host + " captures exist", base != null && solid != null);
        var scene = (ScreenshotCompare.Region) ctx.get("scene_" + host);

        // The solid shot is diffed against base with tolerance 60 inside the scene viewport; the
        // changed box is taken as the quad's bounds.
        var located = solid.diff(base, 60, scene);
        ctx.check("the solid quad is on screen (" + host + ")",
                located.changed() != null && located.count() > MIN_DRAWN_PIXELS,
                "> " + MIN_DRAWN_PIXELS + " px", located.count() + " px at " + located.box());
        // With no changed box the check above has already failed, and there is no quad to sample.
        if (located.changed() == null) return;

        var quad = located.changed();
        var width = quad.right() - quad.left();
        var height = quad.bottom() - quad.top();
        // Samples from 4 pixels inside the top-left corner to two fifths of the size; a quad from
        // 100 to 300 wide gives 104 to 180.
        var inside = new ScreenshotCompare.Region(
                quad.left() + 4, quad.top() + 4,
                quad.left() + width * 2 / 5, quad.top() + height * 2 / 5);

        // For a 76x76 sample, area is 5776 and at most 57 differing pixels are allowed.
        var area = Math.max(1, (inside.right() - inside.left()) * (inside.bottom() - inside.top()));
        for (var name : new String[]{"haze", "graph"}) {
            var shot = ScreenshotCompare.load(ctx, "osw_" + host + "_" + name);
            ctx.require("the " + host + " " + name + " capture exists", shot != null);
            // Tolerance 12 is far lower than the 60 used to find the quad, so even faint
            // distortion counts as a change.
            var diff = shot.diff(base, 12, inside);
            // Fewer than one percent of the sampled pixels may differ.
            ctx.check("an undistorted " + name + " haze cannot be told from no haze (" + host + ")",
                    diff.count() < area / 100, "< " + (area / 100) + " px",
                    diff.count() + " px at " + diff.box());
        }
    }

    /**
     * Null until the "remember the editor's window settings" step has stored the editor.
     */
    private static FXEditor editor(TestContext ctx) {
        return (FXEditor) ctx.get("editor");
    }

    /**
     * Null when the editor has no registered OS window, as while docked.
     */
    private static @Nullable UISurface windowSurface() {
        var host = EditorWindow.osWindowOf(FXEditor.WINDOW_ID);
        return host == null ? null : host.surface();
    }
}
