/*
 * Checks that inspecting a box collider in the editor draws its wireframe on top of a particle
 * that covers the view. Once the editor is laid out, load puts a 3x3x3 box collider at the
 * camera's look-at point and an opaque magenta particle halfway between the eye and that point,
 * then the viewport is measured into SCENE. The collider is inspected and captured, then
 * inspection is cleared and the scene is captured again. The capture without the wireframe must be
 * over 90% magenta, and the two captures must differ in more than 0.3% of the viewport.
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
import com.lowdragmc.photon.client.gameobject.collider.ColliderConfig;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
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
 * Inspecting a box collider draws its wireframe over a magenta particle that fills the view.
 */
@LDLRegisterClient(name = "photon_collider_gizmo", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class ColliderGizmoScenario implements UIScenario {
    /**
     * Viewport bounds set by the measuring step and read by the sampling loop and diff; null until
     * that step has run.
     */
    private static ScreenshotCompare.Region SCENE;

    @Override
    public void define(ScenarioBuilder s) {
        // Esc and the inventory key are kept from closing the editor while the scenario runs.
        s.openModularUI("photon editor", ctx -> new ModularUI(UI.of(EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                        .shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("a box collider behind a magenta particle filling the view", ColliderGizmoScenario::load)
                .frames(20)
                .step("measure the scene view", ctx -> SCENE = ScreenshotCompare.sceneViewport(ctx))
                // inspecting the collider is what shows its wireframe
                .step("inspect the collider", ctx -> editor(ctx).sceneView.fxObjectInfoView.inspect(ctx.get("collider")))
                .frames(10)
                .screenshot("wireframe_shown")
                .step("inspect nothing", ctx -> editor(ctx).sceneView.fxObjectInfoView.inspect(null))
                .frames(10)
                .screenshot("wireframe_hidden")
                // both captures show the same scene; only the wireframe differs between them
                .step("the wireframe is drawn over the particle", ctx -> {
                    var shown = ScreenshotCompare.load(ctx, "wireframe_shown");
                    var hidden = ScreenshotCompare.load(ctx, "wireframe_hidden");
                    // Both captures are needed, because the sampling uses one and diff compares
                    // the two.
                    ctx.require("both captures exist", shown != null && hidden != null);

                    // Counts on the hidden capture so wireframe pixels can't lower the share;
                    // every fourth pixel per axis, with the same magenta test of red and blue
                    // above 200 and green below 60.
                    int m = 0, t = 0;
                    for (int y = SCENE.top(); y < SCENE.bottom(); y += 4) {
                        for (int x = SCENE.left(); x < SCENE.right(); x += 4) {
                            int c = hidden.rgb(x, y);
                            if (((c >> 16) & 0xFF) > 200 && ((c >> 8) & 0xFF) < 60 && (c & 0xFF) > 200) m++;
                            t++;
                        }
                    }
                    // With 7500 samples, more than 6750 must be magenta; an empty SCENE gives 0 >
                    // 0, which fails.
                    ctx.check("the particle fills the scene", m > t * 0.9, "> 90%", m + "/" + t);

                    var d = shown.diff(hidden, 40, SCENE);
                    // More than 0.003 of the compared area must change beyond diff's threshold of
                    // 40, so a wireframe of only a few pixels does not pass.
                    ctx.check("the wireframe shows", d.fraction() > 0.003, "> 0.3%", d.count() + " px, " + d.box());
                })
                .teardown("close the editor", ctx -> {
                    // Null when load never ran, so a project is closed only if one was loaded.
                    var editor = ctx.<FXEditor>get("editor");
                    if (editor != null) editor.closeCurrentProject(false, null);
                    ctx.mc().gui.setScreen(null);
                });
    }

    /**
     * Finds the single FXEditor on screen; the waitUntil step ensures one exists before load and
     * the inspect steps call this.
     */
    private static FXEditor editor(TestContext ctx) {
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    /**
     * A box collider at the point the camera looks at, and one large magenta particle halfway between the
     * camera and that point, filling the view.
     */
    private static void load(TestContext ctx) {
        // Look-at point: the collider sits here and the particle halfway from the eye to it,
        // between camera and collider.
        var camera = new Vector3f(0.5f, 1f, 0.5f);

        var collider = new ColliderObject();
        collider.setName("Collider");
        collider.config.setShape(ColliderConfig.Shape.Box);
        collider.config.setSize(new Vector3f(3f, 3f, 3f));
        // A copy of camera, so the collider's position shares no vector with the look-at point.
        collider.transform().localPosition(new Vector3f(camera));

        var screen = new ParticleEmitter();
        screen.setName("Screen");
        var c = screen.config;
        c.setLooping(true);
        c.setDuration(400);
        // A looping 400 duration and 400 lifetime keep the one particle in place instead of
        // letting it expire between captures.
        c.setStartLifetime(NumberFunction.constant(400));
        c.setStartSpeed(NumberFunction.constant(0));
        c.setStartSize(new NumberFunction3(20, 20, 20));
        // Alpha, red and blue at 255, green 0: the values the magenta test accepts.
        c.setStartColor(NumberFunction.color(0xFFFF00FF));
        c.setMaxParticles(1);
        c.shape.setScale(new NumberFunction3(0, 0, 0));
        // No continuous emission; the single burst at time 0, one particle for one cycle, is the
        // only spawn.
        c.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(1));
        burst.cycles = 1;
        c.emission.getBursts().add(burst);
        // A white texture replaces the default materials, so the colour shown comes from the start
        // colour.
        c.renderer.getMaterials().clear();
        c.renderer.getMaterials().add(new MaterialSetting(new TextureMaterial(Photon.id("textures/particle/white.png"))));

        var project = new FXProject();
        project.getFx().getFxData().objects().add(collider);
        project.getFx().getFxData().objects().add(screen);

        var editor = editor(ctx);
        editor.loadProject(project, null);
        ctx.put("editor", editor);
        // Stored so the inspect step can hand this collider to fxObjectInfoView.
        ctx.put("collider", collider);

        var renderer = (WorldSceneRenderer) editor.sceneView.sceneEditor.scene.getRenderer();
        ctx.require("the scene has a renderer", renderer != null);
        // The camera must be placed before getEyePos is read below.
        renderer.setCameraLookAt(camera, 9.0, 1.0, 0.6);

        // Midpoint of the eye just set and the look-at point; an eye at (9.5,1,0.5) would give
        // (5,1,0.5).
        screen.transform().localPosition(new Vector3f(renderer.getEyePos()).add(camera).mul(0.5f));
    }
}
