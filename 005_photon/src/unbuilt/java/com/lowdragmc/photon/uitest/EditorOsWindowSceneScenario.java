package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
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

/**
 * Editor OS window: the FX editor is captured docked in the game window and again popped out into its own
 * OS window, each time with an empty scene and with a single particle using a solid, a haze and a
 * shader-graph haze material.
 *
 * <p>On both hosts the solid quad has to show up in the scene viewport, and a haze whose distortion
 * strength is {@code 0} must not be told apart from the empty scene.
 */
@LDLRegisterClient(name = "editor_os_window_scene", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class EditorOsWindowSceneScenario implements UIScenario {
    private static final Vector3f CENTRE = new Vector3f(.5f, .6f, .5f);
    private static final int WINDOW_WIDTH = 1100, WINDOW_HEIGHT = 900;
    // Fewest changed pixels for the solid quad to count as drawn.
    private static final int MIN_DRAWN_PIXELS = 3000;
    private static final String GRAPH_FILE = "uitest_os_window_haze";

    @Override
    public void define(ScenarioBuilder s) {
        s.openModularUI("photon editor", ctx -> {
                    var window = EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new);
                    ctx.put("editorWindow", window);
                    return new ModularUI(UI.of(window.setId("fx_editor")))
                            .shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false);
                }).awaitScreen(ModularUIScreen.class).awaitModularUI()
                .waitUntil("the editor is laid out",
                        ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("remember the editor's window settings", ctx -> {
                    var editor = ctx.query().type(FXEditor.class).one().as(FXEditor.class);
                    ctx.put("editor", editor);
                    AppearanceSettings.of(editor).ifPresent(appearance -> {
                        // Dev-only: scenarios run against the real config file. Restore it.
                        ctx.put("preferOsWindow", appearance.isPreferOsWindow());
                        var saved = appearance.getEditorWindowBounds();
                        ctx.put("bounds", saved == null
                                ? new WindowBounds(Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0) : saved);
                    });
                });

        capture(s, "docked", null);

        s.step("pop the editor out into its own window", ctx -> {
                    var window = (EditorWindow) ctx.get("editorWindow");
                    ctx.require("the editor opened in an OS window", window.popOutToOsWindow());
                    var host = EditorWindow.osWindowOf(FXEditor.WINDOW_ID);
                    ctx.require("the OS window is registered", host != null && host.window() != null);
                    // A fixed size, independent of the game window's.
                    host.window().setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
                })
                .frames(30)
                .step("the window draws at its own size", ctx -> {
                    var surface = windowSurface();
                    ctx.require("the OS window has a surface", surface != null);
                    var target = surface.target();
                    var game = ctx.mc().getWindow();
                    // `!=` rather than `>`: the game window's resolution is not always a bigger one.
                    ctx.check("its target is not the game window's size",
                            target.width != game.getWidth() || target.height != game.getHeight(),
                            "!= " + game.getWidth() + "x" + game.getHeight(),
                            target.width + "x" + target.height);
                });

        // Captured from the OS window's own surface.
        capture(s, "window", ctx -> windowSurface());

        s.step("compare the captures", ctx -> {
            compare(ctx, "docked");
            compare(ctx, "window");
        });

        s.teardown("dock back and restore the settings", ctx -> {
            var window = (EditorWindow) ctx.get("editorWindow");
            if (window != null && window.isInOsWindow()) window.dockIntoGameWindow();
            var editor = (FXEditor) ctx.get("editor");
            if (editor != null) {
                editor.closeCurrentProject(false, null);
                AppearanceSettings.of(editor).ifPresent(appearance -> {
                    var preferred = (Boolean) ctx.get("preferOsWindow");
                    var saved = (WindowBounds) ctx.get("bounds");
                    if (preferred != null) appearance.setPreferOsWindow(preferred);
                    if (saved != null) appearance.setEditorWindowBounds(saved);
                });
            }
            var graph = graphFile();
            ShaderGraphRuntime.invalidate(new FilePath(graph));
            //noinspection ResultOfMethodCallIgnored
            graph.delete();
        });
    }

    /**
     * One round per material:
     * <ul>
     *     <li>{@code base} — no particle at all;</li>
     *     <li>{@code solid} — an opaque quad;</li>
     *     <li>{@code haze} — a screen distortion with zero strength;</li>
     *     <li>{@code graph} — the same haze exported to a shader graph file.</li>
     * </ul>
     */
    private static void capture(ScenarioBuilder s, String host, @Nullable Function<TestContext, UISurface> source) {
        round(s, host, "base", null, source);
        round(s, host, "solid", EditorOsWindowSceneScenario::solid, source);
        round(s, host, "haze", EditorOsWindowSceneScenario::haze, source);
        round(s, host, "graph", EditorOsWindowSceneScenario::hazeGraph, source);
    }

    private static void round(ScenarioBuilder s, String host, String name, @Nullable Supplier<IMaterial> material,
                              @Nullable Function<TestContext, UISurface> source) {
        var label = "osw_" + host + "_" + name;
        s.step("load " + label, ctx -> load(ctx, material))
                .frames(20)
                // The same frozen moment for every capture.
                .step("pause " + label, ctx -> {
                    var scene = editor(ctx).sceneView;
                    scene.particleManager.pause();
                    scene.simulateTo(10);
                    // The scene viewport's rectangle in screen pixels.
                    var editor = scene.sceneEditor;
                    var scale = UISurface.of(editor.getModularUI()).guiScale();
                    ctx.put("scene_" + host, new ScreenshotCompare.Region(
                            (int) (editor.getPositionX() * scale),
                            (int) (editor.getPositionY() * scale),
                            (int) ((editor.getPositionX() + editor.getSizeWidth()) * scale),
                            (int) ((editor.getPositionY() + editor.getSizeHeight()) * scale)));
                })
                .frames(10);
        if (source == null) s.screenshot(label);
        else s.screenshotSurface(label, source);
    }

    private static void load(TestContext ctx, @Nullable Supplier<IMaterial> material) {
        var project = new FXProject();
        if (material != null) {
            // A single looping particle that never travels: one quad that stays where it was placed.
            var emitter = new ParticleEmitter();
            var config = emitter.config;
            config.setLooping(true);
            config.setDuration(200);
            config.setStartLifetime(NumberFunction.constant(200));
            config.setStartSpeed(NumberFunction.constant(0));
            config.setStartSize(new NumberFunction3(3, 3, 3));
            config.setMaxParticles(1);
            config.shape.setScale(new NumberFunction3(0, 0, 0));
            config.emission.setEmissionRate(NumberFunction.constant(0));
            var burst = new EmissionSetting.Burst();
            burst.time = 0;
            burst.setCount(NumberFunction.constant(1));
            burst.cycles = 1;
            config.emission.getBursts().add(burst);
            config.renderer.getMaterials().clear();
            config.renderer.getMaterials().add(new MaterialSetting(material.get()));
            emitter.transform().localPosition(new Vector3f(CENTRE));
            project.getFx().getFxData().objects().add(emitter);
        }
        var editor = editor(ctx);
        editor.closeCurrentProject(false, null);
        editor.loadProject(project, null);
        // Point the scene camera at the particle from a fixed distance.
        var renderer = editor.sceneView.sceneEditor.scene.getRenderer();
        if (renderer != null) {
            renderer.setCameraLookAt(new Vector3f(CENTRE), 9.0, 1.2, 1.0);
        }
    }

    /**
     * A material without world light and fog.
     */
    private static KilaMaterial unlit() {
        var material = new KilaMaterial();
        material.worldLight = false;
        material.fog = false;
        return material;
    }

    /**
     * An opaque white-textured quad tinted orange.
     */
    private static IMaterial solid() {
        KilaMaterial material = unlit();
        material.main.texture.texture = KilaTextures.WHITE;
        material.color = new HDRColor(1f, .4f, .05f, 1f, 1f);
        return material;
    }

    /**
     * A screen distortion with gradient noise and a strength of {@code 0}, so it should leave the scene
     * unchanged.
     */
    private static IMaterial haze() {
        KilaMaterial material = unlit();
        material.main.texture.texture = KilaTextures.WHITE;
        material.screenDistortion.setEnable(true);
        material.screenDistortion.texture.noise(KilaTexture.Noise.GRADIENT, 3f);
        material.screenDistortion.strength.value = 0f;
        return material;
    }

    /**
     * {@link #haze} exported to a shader graph file and loaded back as a {@link ShaderGraphMaterial}.
     */
    private static IMaterial hazeGraph() {
        var exported = KilaGraphExport.export((KilaMaterial) haze());
        var file = graphFile();
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        var tag = new CompoundTag();
        tag.put("data", ShaderGraphResource.INSTANCE.serializeGraph(exported.graph()));
        tag.putString("type", ShaderGraphResource.INSTANCE.getName());
        try {
            NbtIo.write(tag, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + file, e);
        }
        // The compiled graph is cached by file: drop any stale entry.
        ShaderGraphRuntime.invalidate(new FilePath(file));
        var imported = new ShaderGraphMaterial(new FilePath(file));
        imported.setRenderState(exported.renderState());
        return imported;
    }

    private static File graphFile() {
        return new File(LDLib2.getAssetsDir(),
                "ldlib2/resources/global/" + GRAPH_FILE + ShaderGraphResource.INSTANCE.getFileExtension());
    }

    private static void compare(TestContext ctx, String host) {
        var base = ScreenshotCompare.load(ctx, "osw_" + host + "_base");
        var solid = ScreenshotCompare.load(ctx, "osw_" + host + "_solid");
        ctx.require("the " + host + " captures exist", base != null && solid != null);
        var scene = (ScreenshotCompare.Region) ctx.get("scene_" + host);
        var located = solid.diff(base, 60, scene);
        ctx.check("the solid quad is on screen (" + host + ")",
                located.changed() != null && located.count() > MIN_DRAWN_PIXELS,
                "> " + MIN_DRAWN_PIXELS + " px", located.count() + " px at " + located.box());
        if (located.changed() == null) return;
        var quad = located.changed();
        // Deliberately smaller than the quad and near its corner.
        var width = quad.right() - quad.left();
        var height = quad.bottom() - quad.top();
        var inside = new ScreenshotCompare.Region(
                quad.left() + 4, quad.top() + 4, quad.left() + width * 2 / 5, quad.top() + height * 2 / 5);
        var area = Math.max(1, (inside.right() - inside.left()) * (inside.bottom() - inside.top()));
        for (var name : new String[]{"haze", "graph"}) {
            var capture = ScreenshotCompare.load(ctx, "osw_" + host + "_" + name);
            ctx.require("the " + host + " " + name + " capture exists", capture != null);
            var shown = capture.diff(base, 12, inside);
            // A zero-strength haze must change fewer than one percent of the pixels inside the quad.
            ctx.check("an undistorted " + name + " haze cannot be told from no haze (" + host + ")",
                    shown.count() < area / 100,
                    "< " + area / 100 + " px", shown.count() + " px at " + shown.box());
        }
    }

    private static FXEditor editor(TestContext ctx) {
        return (FXEditor) ctx.get("editor");
    }

    private static @Nullable UISurface windowSurface() {
        var host = EditorWindow.osWindowOf(FXEditor.WINDOW_ID);
        return host == null ? null : (UISurface) host.surface();
    }
}
