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
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamConfig;
import com.lowdragmc.photon.client.gameobject.emitter.beam.BeamEmitter;
import com.lowdragmc.photon.client.gameobject.particle.BeamParticle;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;

import org.joml.Vector3f;

/**
 * Beam ray casting: a beam aimed at the ground stops at it, both in the world and in the editor's scene
 * view, where the beam has to run in the scene's level.
 */
@LDLRegisterClient(name = "photon_beam_raycast", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class BeamRaycastScenario implements UIScenario {
    /// the beam's rest length. it is aimed down, so blocking matters
    private static final float LENGTH = 10f;
    /// how far above the ground the beam starts
    private static final float HEIGHT = 3f;

    @Override
    public void define(ScenarioBuilder s) {
        s.step("in the world, a beam into the ground stops at it", BeamRaycastScenario::world)
                .openModularUI("photon editor", ctx -> new ModularUI(UI.of(EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                        .shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("a raycasting beam in the editor scene", BeamRaycastScenario::loadProject)
                .frames(20)
                .screenshot("editor_beam")
                .step("it is drawn, and it raycasts in the scene's level", ctx -> {
                    var emitter = ctx.<BeamEmitter>get("emitter");
                    ctx.check("the beam runs in the scene's level", emitter.getLevel() != null, "a level", String.valueOf(emitter.getLevel()));

                    // the same computation the particle performs, against the same level
                    var beam = new BeamParticle(emitter, emitter.getConfig());
                    var end = beam.getRealEnd(new Vector3f(0, HEIGHT, 0));
                    ctx.check("and stops short of its full length there", end.y > -LENGTH + HEIGHT,
                            "> " + (-LENGTH + HEIGHT), end.y);
                })
                .teardown("close the editor", ctx -> ctx.mc().gui.setScreen(null));
    }

    /**
     * A beam aimed straight down, {@link #LENGTH} long, with the given raycast mode.
     */
    private static BeamEmitter beam(BeamConfig.RaycastMode mode) {
        var config = new BeamConfig();
        config.setRaycast(mode);
        // straight down
        config.getEnd().set(0, -LENGTH, 0);
        return new BeamEmitter(config);
    }

    private static void world(TestContext ctx) {
        var player = ctx.requirePlayer();
        var ground = (float) player.getY();

        for (var mode : new BeamConfig.RaycastMode[]{BeamConfig.RaycastMode.NONE, BeamConfig.RaycastMode.BLOCKS, BeamConfig.RaycastMode.BLOCKS_AND_ENTITIES}) {
            var emitter = beam(mode);
            emitter.setLevel(player.level());
            var from = new Vector3f((float) player.getX() + 3, ground + HEIGHT, (float) player.getZ());
            emitter.transform().position(from);

            var end = new BeamParticle(emitter, emitter.getConfig()).getRealEnd(new Vector3f(from));
            if (mode == BeamConfig.RaycastMode.NONE) {
                ctx.check("NONE: the full length", Math.abs(end.y - (from.y - LENGTH)) < 1e-3, from.y - LENGTH, end.y);
            } else {
                // the end may be up to a block off the ground
                ctx.check(mode + ": stops at the ground", Math.abs(end.y - ground) < 1.01f, ground, end.y);
            }
        }
    }

    private static void loadProject(TestContext ctx) {
        // down, to LENGTH blocks, stopping at blocks and entities
        var emitter = beam(BeamConfig.RaycastMode.BLOCKS_AND_ENTITIES);
        emitter.setName("Raycast beam");
        // off the ground, so the cast finds something below it
        emitter.transform().localPosition(new Vector3f(0, HEIGHT, 0));

        var project = new FXProject();
        project.getFx().getFxData().objects().add(emitter);

        var editor = ctx.query().type(FXEditor.class).one().as(FXEditor.class);
        editor.loadProject(project, null);
        ctx.put("emitter", emitter);

        // frame the beam
        var renderer = (WorldSceneRenderer) editor.sceneView.sceneEditor.scene.getRenderer();
        if (renderer != null) {
            renderer.setCameraLookAt(new Vector3f(0.5f, 1.5f, 0.5f), 9.0, 0.6, 0.45);
        }
    }
}
