/*
 * Opens the Photon FX editor in a modular UI, loads a project holding an emitter that serves as
 * the gizmo target and a single large magenta particle placed between the scene camera and that
 * target, then captures the scene view with the translate gizmo on the target and again without
 * it. The check step first confirms the particle covers the view and then requires the two
 * captures to differ. SCENE is static state written by the measure step and read by the check, so
 * measuring must come before checking. The load step stores the editor and target in the context
 * for later steps and teardown.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;

import org.joml.Vector3f;

@LDLRegisterClient(name = "photon_gizmo_over_particles", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
/// The transform gizmo keeps drawing over a particle that fills the view.
public class GizmoOverParticlesScenario implements UIScenario {
    /// The scene view bounds, measured once the window is laid out.
    private static ScreenshotCompare.Region SCENE;

    @Override
    public void define(ScenarioBuilder s) {
        // Escape and the inventory key are set not to close this UI, so key input during the run
        // leaves the editor open.
        s.openModularUI("photon editor", ctx -> new ModularUI(UI.of(
                        EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")
                )).shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out",
                        ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())

                .step("a magenta particle filling the view in front of the target", GizmoOverParticlesScenario::load).frames(20)
                .step("measure the scene view", ctx -> SCENE = ScreenshotCompare.sceneViewport(ctx))

                .step("the translate gizmo on it", ctx -> {
                    // The target comes from the context entry that load wrote, so load must run
                    // first.
                    var scene = editor(ctx).sceneView.sceneEditor;
                    scene.setTransformGizmoTarget(((ParticleEmitter) ctx.get("target")).transform());
                    scene.setTransformGizmoMode(TransformGizmo.Mode.TRANSLATE);
                }).frames(10).screenshot("with_gizmo")

                .step("no gizmo", ctx -> editor(ctx).sceneView.sceneEditor.setTransformGizmoTarget(null)).frames(10)
                .screenshot("no_gizmo")

                .step("the gizmo is drawn over the particle", ctx -> {
                    var gizmo = ScreenshotCompare.load(ctx, "with_gizmo");
                    var none = ScreenshotCompare.load(ctx, "no_gizmo");
                    ctx.require("both captures exist", gizmo != null && none != null);
                    // The particle should fill the viewport in both captures. Without it the whole
                    // scene is black and the gizmo has nothing to be drawn over.
                    int magenta = 0, total = 0;
                    // Samples every fourth pixel on both axes; a 400 by 300 view gives 100 × 75 =
                    // 7500 samples, so more than 6750 must be magenta to pass.
                    for (int y = SCENE.top(); y < SCENE.bottom(); y += 4)
                        for (int x = SCENE.left(); x < SCENE.right(); x += 4) {
                            int c = none.rgb(x, y);
                            // A sample counts as magenta when red and blue are both above 200 and
                            // green is below 60.
                            if (((c >> 16) & 0xff) > 200 && ((c >> 8) & 0xff) < 60 && (c & 0xff) > 200) magenta++;
                            total++;
                        }
                    ctx.check("the particle fills the scene", magenta > total * 0.9, "> 90%", magenta + "/" + total);
                    // Between the two captures the only change is the gizmo. A gizmo drawn under the
                    // particle changes no pixel, because the particle fills everything behind it.
                    var diff = gizmo.diff(none, 40, SCENE);
                    // With 120000 pixels in the view, more than 360 must change to pass.
                    ctx.check("the gizmo shows", diff.fraction() > 0.003, "> 0.3%",
                            diff.count() + " px, " + diff.box());
                })

                .teardown("close the editor", ctx -> {
                    // The editor can be null when the run failed before load stored it.
                    var editor = (FXEditor) ctx.get("editor");
                    if (editor != null) editor.closeCurrentProject(false, null);
                    ctx.mc().gui.setScreen(null);
                });
    }

    /// The photon editor in the open UI.
    private static FXEditor editor(TestContext ctx) {
        // Queries the open UI on every call rather than caching the editor, so steps always reach
        // the current instance.
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    /// A static magenta particle halfway between the scene camera and the target, large enough to fill the view.
    private static void load(TestContext ctx) {
        var centre = new Vector3f(0.5f, 1, 0.5f);

        // With an emission rate of 0 and no bursts, this emitter spawns nothing and only anchors
        // the gizmo.
        var target = new ParticleEmitter();
        target.setName("Target");
        target.config.emission.setEmissionRate(NumberFunction.constant(0));
        target.transform().localPosition(new Vector3f(centre));

        var screen = new ParticleEmitter();
        screen.setName("Screen");
        var config = screen.config;
        config.setLooping(true);
        // Lifetime equals the looping duration, so the one burst particle lasts the whole cycle;
        // one particle at size 20 fills the view.
        config.setDuration(400);
        config.setStartLifetime(NumberFunction.constant(400));
        config.setStartSpeed(NumberFunction.constant(0));
        config.setStartSize(new NumberFunction3(20, 20, 20));
        config.setStartColor(NumberFunction.color(0xffff00ff));
        config.setMaxParticles(1);
        // A zero shape scale spawns the particle exactly at the emitter's transform.
        config.shape.setScale(new NumberFunction3(0, 0, 0));
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(1));
        burst.cycles = 1;
        config.emission.getBursts().add(burst);
        config.renderer.getMaterials().clear();
        // A plain white texture, so the particle is a flat fill of its colour.
        config.renderer.getMaterials().add(new MaterialSetting(new TextureMaterial(Photon.id("textures/particle/white.png"))));

        var project = new FXProject();
        project.getFx().getFxData().objects().add(target);
        project.getFx().getFxData().objects().add(screen);

        var editor = editor(ctx);
        // The project is loaded before the renderer is read, so the scene the camera is set on
        // belongs to this project.
        editor.loadProject(project, null);
        ctx.put("editor", editor);
        ctx.put("target", target);

        // Fix the scene camera, then put the particle halfway between the eye and the target.
        var renderer = (WorldSceneRenderer) editor.sceneView.sceneEditor.scene.getRenderer();
        ctx.require("the scene has a renderer", renderer != null);
        // The camera is fixed before the eye position is read, because the particle's position is
        // derived from it.
        renderer.setCameraLookAt(centre, 9, 1, 0.6);
        // The eye position is copied before add and mul, so the renderer's own vector is left
        // unchanged; an eye at (8.5, 1, 0.5) would place the particle at (4.5, 1, 0.5).
        screen.transform().localPosition(new Vector3f(renderer.getEyePos()).add(centre).mul(0.5f));
    }
}
