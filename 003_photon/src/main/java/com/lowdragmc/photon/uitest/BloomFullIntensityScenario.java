/*
 * Checks that bloom at full intensity neither breaks up nor visibly changes a frame covered by one
 * opaque magenta particle. Bloom is switched on at intensity 0.7, the editor is opened and load
 * puts the particle in front of the camera. The scene viewport is then measured into SCENE and
 * captured, intensity is raised to 1.0, and the scene is captured again. Both captures must be
 * over 90% magenta at the sampled points and differ in under 0.1% of the viewport. Teardown closes
 * the project and the screen and hands the light settings back through LightTestConfig.restore.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;

import org.joml.Vector3f;

/**
 * A saturated magenta particle filling the frame must keep filling it with bloom at full intensity, and
 * full intensity must change almost nothing compared with the default intensity.
 */
@LDLRegisterClient(name = "photon_bloom_full_intensity", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class BloomFullIntensityScenario implements UIScenario {
    /**
     * Viewport bounds shared by the step lambdas and magenta; null until the measuring step runs,
     * so that step has to come before every comparison.
     */
    private static ScreenshotCompare.Region SCENE;

    @Override
    public void define(ScenarioBuilder s) {
        s.step("bloom on, at its default intensity", ctx -> {
                    // Bloom is enabled before the first capture, so both captures include it and
                    // only the intensity differs between them.
                    LightTestConfig.set(PhotonConfig.INSTANCE.enableBloom, true);
                    LightTestConfig.set(PhotonConfig.INSTANCE.bloomIntensity, 0.7);
                })
                .openModularUI("photon editor", ctx -> new ModularUI(UI.of(EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                        .shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("a magenta particle filling the view", BloomFullIntensityScenario::load)
                .frames(20)
                .step("measure the scene view", ctx -> SCENE = ScreenshotCompare.sceneViewport(ctx))
                .screenshot("bloom_default")
                .step("full intensity", ctx -> LightTestConfig.set(PhotonConfig.INSTANCE.bloomIntensity, 1.0))
                .frames(10)
                .screenshot("bloom_full")
                .step("the particle is still there", ctx -> {
                    var normal = ScreenshotCompare.load(ctx, "bloom_default");
                    var full = ScreenshotCompare.load(ctx, "bloom_full");
                    // Both captures are needed, at the same size, because diff and magenta read
                    // them over the same SCENE bounds.
                    ctx.require("both captures exist", normal != null && full != null && normal.sameSizeAs(full));

                    // the reference is saturated magenta: 255,0,255
                    ctx.check("the particle fills the scene at the default intensity", magenta(normal) > 0.9, "> 90%", magenta(normal));
                    ctx.check("and at full intensity", magenta(full) > 0.9, "> 90%", magenta(full));

                    // a few pixels may differ, not the whole image
                    var d = full.diff(normal, 40, SCENE);
                    // Under 0.001 of the compared area may change beyond diff's threshold of 40;
                    // on failure the count and box of the differing pixels are reported.
                    ctx.check("full intensity changes nothing below the threshold", d.fraction() < 0.001, "< 0.1%",
                            d.count() + " px, " + d.box());
                })
                .teardown("close the editor", ctx -> {
                    // Null when load never ran, so a project is closed only if one was loaded.
                    var editor = ctx.<FXEditor>get("editor");
                    if (editor != null) editor.closeCurrentProject(false, null);
                    ctx.mc().gui.setScreen(null);
                    // Runs last, after the editor is gone, so the light settings changed with
                    // LightTestConfig.set are handed back.
                    LightTestConfig.restore();
                });
    }

    /** The share of sampled scene pixels that are magenta. */
    private static double magenta(ScreenshotCompare image) {
        // Samples every fourth pixel on both axes, so a 400x300 viewport gives 100 x 75 = 7500
        // samples.
        int m = 0, t = 0;
        for (int y = SCENE.top(); y < SCENE.bottom(); y += 4) {
            for (int x = SCENE.left(); x < SCENE.right(); x += 4) {
                int c = image.rgb(x, y);
                // Red and blue above 200 with green below 60, read from bits 16-23, 8-15 and 0-7
                // of the packed colour, counts as magenta.
                if (((c >> 16) & 0xFF) > 200 && ((c >> 8) & 0xFF) < 60 && (c & 0xFF) > 200) m++;
                t++;
            }
        }
        // An empty SCENE leaves t at 0 and gives NaN, which fails the > 0.9 checks.
        return (double) m / t;
    }

    /**
     * Finds the single FXEditor on screen; the earlier waitUntil step makes sure one exists.
     */
    private static FXEditor editor(TestContext ctx) {
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    /** One large magenta particle, placed halfway between the camera and the point it looks at. */
    private static void load(TestContext ctx) {
        // Point the camera looks at; the particle is placed halfway from the eye to here.
        var camera = new Vector3f(0.5f, 1f, 0.5f);

        var screen = new ParticleEmitter();
        screen.setName("Screen");
        var c = screen.config;
        // Looping with a duration and lifetime of 400 keeps the one particle in place rather than
        // letting it expire and respawn.
        c.setLooping(true);
        c.setDuration(400);
        c.setStartLifetime(NumberFunction.constant(400));
        // Zero speed, together with the zero shape scale below, keeps the particle at the
        // emitter's position.
        c.setStartSpeed(NumberFunction.constant(0));
        c.setStartSize(new NumberFunction3(20, 20, 20));
        // Alpha, red and blue at 255 with green at 0: the 255,0,255 that magenta tests for.
        c.setStartColor(NumberFunction.color(0xFFFF00FF));
        c.setMaxParticles(1);
        c.shape.setScale(new NumberFunction3(0, 0, 0));
        // With no continuous emission, only the burst at time 0 (one particle, one cycle) spawns
        // anything, and at most 1 may exist.
        c.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(1));
        burst.cycles = 1;
        c.emission.getBursts().add(burst);
        // A plain white texture replaces the default materials, so the colour on screen comes from
        // the start colour.
        c.renderer.getMaterials().clear();
        c.renderer.getMaterials().add(new MaterialSetting(new TextureMaterial(Photon.id("textures/particle/white.png"))));

        var project = new FXProject();
        project.getFx().getFxData().objects().add(screen);

        var editor = editor(ctx);
        editor.loadProject(project, null);
        // Stored for teardown, which closes the project even if a later step fails.
        ctx.put("editor", editor);

        var renderer = (WorldSceneRenderer) editor.sceneView.sceneEditor.scene.getRenderer();
        ctx.require("the scene has a renderer", renderer != null);
        renderer.setCameraLookAt(camera, 9.0, 1.0, 0.6);

        // Read after setCameraLookAt, so it uses the eye just placed; an eye at (9.5,1,0.5) with
        // look-at (0.5,1,0.5) would put the particle at (5,1,0.5).
        screen.transform().localPosition(new Vector3f(renderer.getEyePos()).add(camera).mul(0.5f));
    }
}
