package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.render.PhotonOit;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.view.scene.SceneView;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;

/// Photon's OIT inside the editor's scene view: a green effect in a shell of red glass is shot with improved
/// transparency off and on, and the two shots are compared; then an HDR effect checks that Photon composites the
/// scene's OIT sum.
@LDLRegisterClient(name = "photon_editor_oit", group = "photon",
        registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class EditorOitScenario implements UIScenario {

    /// The centre of the red glass shell, where the effect sits.
    private static final BlockPos CENTRE = new BlockPos(0, 3, 0);

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("photon", "render");
    }

    @Override
    public void define(ScenarioBuilder s) {
        // No shader pack, with Photon's OIT and bloom switched on.
        s.step("shaders off, Photon's OIT on", ctx -> {
            if (IrisCompat.isModInstalled()) {
                LightTestConfig.selectShaderPack(null);
            }
            LightTestConfig.set(PhotonConfig.INSTANCE.orderIndependentTransparency, true);
            LightTestConfig.set(PhotonConfig.INSTANCE.enableBloom, true);
        });

        // The editor, open and laid out.
        s.openModularUI("photon editor",
                        ctx -> new ModularUI(UI.of(EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                                .shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())

        // A green effect in a shell of red glass, so the shots can tell the two transparency paths apart.
                .step("a green effect in a shell of red glass", ctx -> load(ctx, false))
                .frames(20);

        for (boolean oit : new boolean[]{false, true}) {
            var tag = oit ? "oit" : "classic";

            s.step("improved transparency " + (oit ? "on" : "off"),
                            ctx -> LightTestConfig.set(ctx.mc().options.improvedTransparency(), oit))
                    .frames(20)
                    .screenshot(tag)
                    .step("the scene is drawn " + (oit ? "with" : "without") + " the OIT phases", ctx -> {
                        ctx.check(tag + ": the scene's OIT phases", renderer(ctx).isDrawingWithOit() == oit);
                        ctx.check(tag + ": the effect " + (oit ? "joined" : "stayed out of") + " them",
                                (PhotonOit.drawsLastFrame() > 0) == oit, oit ? "> 0" : "0", PhotonOit.drawsLastFrame());
                    });
        }

        s.step("the effect shows through the glass only with the OIT phases", ctx -> {
            var classic = ScreenshotCompare.load(ctx, "classic");
            var oit = ScreenshotCompare.load(ctx, "oit");
            ctx.require("both shots exist", classic != null && oit != null);

            var region = centre(ctx);
            double[] a = classic.mean(region);
            double[] b = oit.mean(region);

            // Classic hides the effect behind the glass, so red dominates the centre.
            String values = "classic %.0f %.0f %.0f, oit %.0f %.0f %.0f".formatted(a[0], a[1], a[2], b[0], b[1], b[2]);
            ctx.check("classic: the glass hides it", a[1] < a[0], "red over green", values);
            // Through the glass: green has to beat the red by a real margin.
            ctx.check("oit: it shows through the glass", b[1] > b[0] + 40, "green over red", values);
            // And it is seen through the glass rather than over it: dimmed below pure green, with red over blue.
            ctx.check("oit: the glass tints it", b[1] < 230 && b[0] > b[2] + 15, "dimmed, red over blue", values);
        });

        // An HDR effect, so Photon has to resolve the scene's sum for its bloom.
        s.step("an HDR effect", ctx -> load(ctx, true))
                .frames(20)
                .step("Photon resolves the scene's sum, for its bloom", ctx -> ctx.check("the composite is Photon's",
                        PhotonOit.drawsLastFrame() > 0 && PhotonOit.compositedLastFrame()));

        s.teardown("close the editor", ctx -> {
            var editor = ctx.<FXEditor>get("editor");
            if (editor != null) {
                editor.closeCurrentProject(false, null);
            }
            ctx.mc().gui.setScreen(null);
            LightTestConfig.restore();
        });
    }

    private static FXEditor editor(TestContext ctx) {
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    private static WorldSceneRenderer renderer(TestContext ctx) {
        return (WorldSceneRenderer) editor(ctx).sceneView.sceneEditor.scene.getRenderer();
    }

    private static ScreenshotCompare.Region centre(TestContext ctx) {
        var scene = editor(ctx).sceneView.sceneEditor;
        double scale = ctx.mc().getWindow().getGuiScale();
        int cx = (int) ((scene.getPositionX() + scene.getSizeWidth() / 2f) * scale);
        int cy = (int) ((scene.getPositionY() + scene.getSizeHeight() / 2f) * scale);
        int r = (int) (scene.getSizeHeight() * scale * 0.03);
        return new ScreenshotCompare.Region(cx - r, cy - r, cx + r, cy + r);
    }

    private static void load(TestContext ctx, boolean hdr) {
        var emitter = new ParticleEmitter();
        emitter.setName("Green");

        var c = emitter.config;
        c.setLooping(true);
        // One long-lived, still particle, emitted in a single burst.
        c.setDuration(400);
        c.setStartLifetime(NumberFunction.constant(400));
        c.setStartSpeed(NumberFunction.constant(0));
        c.setStartSize(new NumberFunction3(2, 2, 2));
        c.setStartColor(NumberFunction.color(0xFF00FF00));
        c.setMaxParticles(1);
        c.shape.setScale(new NumberFunction3(0, 0, 0));
        c.emission.setEmissionRate(NumberFunction.constant(0));
        var burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(1));
        burst.cycles = 1;
        c.emission.getBursts().add(burst);

        // A plain white texture, tinted green by the start colour; the HDR variant overdrives green.
        var material = new TextureMaterial(Photon.id("textures/particle/white.png"));
        if (hdr) {
            material.setHdr(new HDRColor(0, 3, 0, 1, 1));
        }
        c.renderer.getMaterials().clear();
        c.renderer.getMaterials().add(new MaterialSetting(material));

        // The emitter sits at the middle of the centre block, which the camera also looks at.
        Vector3f centre = new Vector3f(CENTRE.getX() + 0.5f, CENTRE.getY() + 0.5f, CENTRE.getZ() + 0.5f);
        emitter.transform().localPosition(new Vector3f(centre));

        var project = new FXProject();
        project.getFx().getFxData().objects().add(emitter);

        var editor = editor(ctx);
        editor.loadProject(project, null);
        ctx.put("editor", editor);

        var view = editor.sceneView;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Only the outer layer: a hollow cube shell of glass.
                    if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != 2) {
                        continue;
                    }
                    view.level.setBlockAndUpdate(CENTRE.offset(dx, dy, dz), Blocks.STAINED_GLASS.red().defaultBlockState());
                }
            }
        }
        // Every filled block becomes the scene's rendered core.
        view.sceneEditor.scene.setRenderedCore(
                view.level.getFilledBlocks().longStream().mapToObj(BlockPos::of).toList());

        var renderer = renderer(ctx);
        ctx.require("the scene has a renderer", renderer != null);
        renderer.setCameraLookAt(centre, 9, 1, 0.6);
    }
}
