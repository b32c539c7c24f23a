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

/**
 * The transform gizmo is drawn over the particles.
 *
 * <p>A magenta particle fills the editor's scene view, between the camera and the gizmo's target. The view is
 * captured with the gizmo and without it; where the gizmo shows, the two captures must differ.
 */
@LDLRegisterClient(name = "photon_gizmo_over_particles", group = "photon",
        registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class GizmoOverParticlesScenario implements UIScenario {

    /** The scene view's rectangle, measured once the project is loaded. */
    private static ScreenshotCompare.Region SCENE;

    @Override
    public void define(ScenarioBuilder s) {
        s.openModularUI("photon editor", ctx -> new ModularUI(UI.of(EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                        .shouldCloseOnEsc(false)
                        .shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("a magenta particle filling the view in front of the target", GizmoOverParticlesScenario::load)
                .waitUntil("the project is loaded", ctx -> {
                    var e = editor(ctx);
                    return e.runtime != null && e.runtime.objects.size() >= 2;
                })
                // Let the particle spawn before anything is captured.
                .frames(20);

        // The rectangle the images are compared in, measured from the scene view rather than guessed from the
        // size of the window.
        s.step("measure the scene view", ctx -> SCENE = ScreenshotCompare.sceneViewport(ctx));

        s.step("the translate gizmo on it", ctx -> {
                    var scene = editor(ctx).sceneView.sceneEditor;
                    scene.setTransformGizmoTarget(((ParticleEmitter) ctx.get("target")).transform());
                    scene.setTransformGizmoMode(TransformGizmo.Mode.TRANSLATE);
                })
                .frames(10)
                .screenshot("with_gizmo")
                .step("no gizmo", ctx -> editor(ctx).sceneView.sceneEditor.setTransformGizmoTarget(null))
                .frames(10)
                .screenshot("no_gizmo")
                .step("the gizmo is drawn over the particle", ctx -> {
                    var over = ScreenshotCompare.load(ctx, "with_gizmo");
                    var under = ScreenshotCompare.load(ctx, "no_gizmo");
                    ctx.require("both captures exist", over != null && under != null);

                    // The scene really is full of the particle, so the one assertion below is not left to
                    // whether this saw anything at all.
                    int magenta = 0, total = 0;
                    for (int y = SCENE.top(); y < SCENE.bottom(); y += 4) {
                        for (int x = SCENE.left(); x < SCENE.right(); x += 4) {
                            int c = under.rgb(x, y);
                            if ((c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) < 60 && (c & 0xff) > 200) magenta++;
                            total++;
                        }
                    }
                    ctx.check("the particle fills the scene", magenta > total * 0.9,
                            "> 90%", magenta + "/" + total);

                    // The pixels that differ between the two captures are where the gizmo was drawn.
                    var gizmo = over.diff(under, 40, SCENE);
                    ctx.check("the gizmo shows",
                            gizmo.fraction() > 0.003, "> 0.3%", gizmo.count() + " px, " + gizmo.box());
                })
                .teardown("close the editor", ctx -> {
                    var editor = (FXEditor) ctx.get("editor");
                    if (editor != null) editor.closeCurrentProject(false, null);
                    ctx.mc().gui.setScreen(null);
                });
    }

    private static FXEditor editor(TestContext ctx) {
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    /**
     * An empty target emitter and one large, stationary magenta particle halfway between the scene camera and the
     * target.
     */
    private static void load(TestContext ctx) {
        var centre = new Vector3f(0.5f, 1f, 0.5f);

        // The gizmo's target: an emitter that emits nothing.
        var target = new ParticleEmitter();
        target.setName("Target");
        target.config.emission.setEmissionRate(NumberFunction.constant(0));
        target.transform().localPosition(new Vector3f(centre));

        var screen = new ParticleEmitter();
        screen.setName("Screen");
        var config = screen.config;
        config.setLooping(true);
        config.setDuration(400);
        config.setStartLifetime(NumberFunction.constant(400));
        config.setStartSpeed(NumberFunction.constant(0));
        // Large enough to fill the scene view.
        config.setStartSize(new NumberFunction3(20, 20, 20));
        config.setStartColor(NumberFunction.color(0xFFFF00FF));
        config.setMaxParticles(1);
        config.shape.setScale(new NumberFunction3(0, 0, 0));
        config.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(1));
        burst.cycles = 1;
        config.emission.getBursts().add(burst);
        config.renderer.getMaterials().clear();
        config.renderer.getMaterials().add(new MaterialSetting(new TextureMaterial(Photon.id("textures/particle/white.png"))));

        var project = new FXProject();
        project.getFx().getFxData().objects().add(target);
        project.getFx().getFxData().objects().add(screen);

        var editor = editor(ctx);
        editor.loadProject(project, null);
        ctx.put("editor", editor);
        ctx.put("target", target);

        // Point the scene camera at the target.
        var renderer = (WorldSceneRenderer) editor.sceneView.sceneEditor.scene.getRenderer();
        ctx.require("the scene has a renderer", renderer != null);
        renderer.setCameraLookAt(centre, 9d, 1d, 0.6d);

        // Halfway between the eye and the target, so the particle covers the view in front of the gizmo.
        screen.transform().localPosition(new Vector3f(renderer.getEyePos()).add(centre).mul(0.5f));
    }
}
