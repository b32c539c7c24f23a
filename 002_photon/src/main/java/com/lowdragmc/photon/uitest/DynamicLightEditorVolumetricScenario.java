/*
 * Opens the FX editor on a project holding one shadowed volumetric point light and screenshots the
 * scene. It then switches the light's volumetric part off, screenshots again, and counts pixels in
 * a fixed region that the haze made darker. load stores the light object under "light" so the
 * later step can toggle the same instance. Teardown closes the screen and restores the light
 * settings that the first step changed.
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
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.light.LightConfig;
import com.lowdragmc.photon.client.gameobject.light.LightObject;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;

import org.joml.Vector3f;

/**
 * Captures the editor scene with a shadowed volumetric point light and again with
 * the volumetric part switched off, and checks that the haze makes no part of the
 * scene darker.
 */
@LDLRegisterClient(name = "dynamic_light_editor_volumetric", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class DynamicLightEditorVolumetricScenario implements UIScenario {

    // the part of the screenshots that is compared
    private static final ScreenshotCompare.Region SCENE = new ScreenshotCompare.Region(450, 130, 1200, 750);

    @Override
    public void define(ScenarioBuilder s) {
        // load looks up the FXEditor, so it must follow the waitUntil that sees one laid out. The
        // frames steps give each change time to render before its screenshot.
        s.step("volumetric defaults", ctx -> LightTestConfig.volumetricDefaults())
                .openModularUI("photon editor",
                        ctx -> new ModularUI(UI.of(
                                EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                                .shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("a shadowed volumetric point light", DynamicLightEditorVolumetricScenario::load)
                .frames(30)
                // the same scene without the haze serves as the baseline
                .screenshot("volumetric")
                .step("volumetric off", ctx -> ((LightObject) ctx.get("light")).config.getVolumetric().setEnable(false))
                .frames(20)
                .screenshot("plain")
                .step("the haze only brightens the scene", ctx -> {
                    var volumetric = ScreenshotCompare.load(ctx, "volumetric");
                    var plain = ScreenshotCompare.load(ctx, "plain");
                    // load can return null for a missing capture, so this requires both before
                    // comparing.
                    ctx.require("both captures exist", volumetric != null && plain != null);
                    // Compares only the SCENE rectangle at (450, 130) of size 1200×750, with 24
                    // passed as the tolerance.
                    int darker = volumetric.darkerThan(plain, 24, SCENE);
                    // Up to 499 differing pixels are tolerated; the check logs "< 500 px" as
                    // expected beside the actual count.
                    ctx.check("nothing went dark", darker < 500, "< 500 px", darker);
                })
                .teardown("close the editor", ctx -> {
                    // Runs even when a step failed, so the editor screen never outlives the
                    // scenario.
                    ctx.mc().setScreen(null);
                    LightTestConfig.restore();
                });
    }

    private static void load(TestContext ctx) {
        // A looping point light with constant intensity 20 and range 8, placed at height 2.5 so it
        // sits above the camera's look-at point.
        var light = new LightObject();
        light.setName("Point");
        light.config.setType(LightConfig.Type.Point);
        light.config.setLooping(true);
        light.config.setIntensity(NumberFunction.constant(20));
        light.config.setRange(NumberFunction.constant(8));
        light.config.setCastShadows(true);
        light.config.getVolumetric().setEnable(true);
        light.transform().localPosition(new Vector3f(0, 2.5f, 0));

        var project = new FXProject();
        // The light is added to the project's objects before loadProject, so it is part of what
        // the editor loads.
        project.getFx().getFxData().objects().add(light);
        var editor = ctx.query().type(FXEditor.class).one().as(FXEditor.class);
        editor.loadProject(project, null);
        ctx.put("light", light);

        // aim the scene camera at the light
        var renderer = (WorldSceneRenderer) editor.sceneView.sceneEditor.scene.getRenderer();
        // With no renderer the camera is left where the editor put it and the captures are still
        // taken.
        if (renderer != null) {
            // Looks at (0.5, 1, 0.5), below the light at (0, 2.5, 0), with the remaining arguments
            // 9, 1.0 and 0.6.
            renderer.setCameraLookAt(new Vector3f(0.5f, 1f, 0.5f), 9, 1.0, 0.6);
        }
    }
}
