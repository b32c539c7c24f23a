/*
 * Drives the Photon FX editor through a scripted UI scenario that builds effects in code, opens
 * them in the editor and captures screenshots of its panels, menus and dialogs. define registers
 * the steps in order on a ScenarioBuilder, and each step runs later against a TestContext. Steps
 * pass objects to one another through ctx.put and ctx.get under keys such as green, sparks, box,
 * sphere, fox, light, kila, clickAt and awayAt. writeFixtures must run before any orb instance is
 * placed, because those instances load the file it writes. Each load method builds a fresh
 * FXProject and hands it to open, which replaces the current project and aims the camera; select
 * then fills the inspector. The teardown deletes the written files and resets the collision debug
 * flag.
 */
package com.lowdragmc.photon.uitest;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.editor.ui.menu.MenuTab;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.lowdraglib2.math.Transform;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.ElementRef;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.collision.CollisionDebug;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.fxpack.FXPackExporter;
import com.lowdragmc.photon.client.fx.fxpack.FXPacks;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.collider.ColliderConfig;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.PhysicsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.kila.KilaPresets;
import com.lowdragmc.photon.client.gameobject.emitter.data.model.AnimatedGltfModelSource;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.HDRConstantColor;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Cone;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.MeshData;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.lowdragmc.photon.client.gameobject.light.LightConfig;
import com.lowdragmc.photon.client.gameobject.light.LightObject;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXFileActions;
import com.lowdragmc.photon.gui.editor.FXInstanceInspector;
import com.lowdragmc.photon.gui.editor.FXInstanceOverridesDialog;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.view.FXHierarchyView;
import com.lowdragmc.photon.gui.editor.view.FXObjectTreeNode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Generates the wiki figures of the Photon editor: instances and their overrides,
 * menus, the fxpack manager, colliders, an animated glTF source, lights, the Kila
 * material inspector and the dynamic lights config screen.
 *
 * <p>Fixtures are written to throwaway paths
 * ({@code <assets>/photon/fx/uitest_wiki} and {@code <fxpacks>/fxdemo.fxpack}),
 * both deleted on teardown. The animated fox is {@code fox.glb}, shared with the
 * rendering suite, and an orange terracotta block texture is used as its material.</p>
 *
 * @see FXEditor
 */
@LDLRegisterClient(name = "wiki_photon_editor", group = "photon_wiki", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class WikiEditorScenario implements UIScenario {

    /**
     * Used in two places: as the folder under photon/fx where the orb fixture is written, and as
     * the path prefix of ORB. The two must agree, or the instances cannot find the file.
     */
    private static final String DIR = "uitest_wiki";
    /**
     * Base name of the pack. It becomes the file name fxdemo.fxpack and is also passed to every
     * exportInto call as the pack's name.
     */
    private static final String PACK = "fxdemo";
    /**
     * Resolves to the orb.fx file that writeFixtures writes into fixtureDir().
     * editor.instances.create places instances of the effect by this id.
     */
    private static final Identifier ORB = Photon.id(DIR + "/orb");
    /**
     * Must match the file that writeFixtures copies to photon/models/uitest_wiki_fox.glb under the
     * assets directory. The teardown deletes that same path.
     */
    private static final Identifier FOX = Photon.id("models/uitest_wiki_fox.glb");

    /**
     * The world is required because the editor's scene view renders into it. The 600_000 ms
     * timeout allows ten minutes for the many frame waits and captures.
     */
    @Override
    public void configure(ScenarioOptions options) {
        options.tags("wiki", "photon", "editor").requiresWorld(true).guiScale(2)
                .scenarioTimeoutMs(600_000L);
    }

    /**
     * The chain order is the run order. Fixtures are written first. Each section then loads its
     * own project, and later sections assume the editor opened in the first chain is still the
     * current screen, until the final step replaces it with the config screen.
     */
    @Override
    public void define(ScenarioBuilder s) {
        // ---- open the editor -------------------------------------------------------
        s.step("write the fixtures", WikiEditorScenario::writeFixtures)
         .openModularUI("photon editor", ctx -> new ModularUI(UI.of(
                         EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                 .shouldCloseOnEsc(false)
                 .shouldCloseOnKeyInventory(false))
         .awaitScreen(ModularUIScreen.class).awaitModularUI()
         .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty());

        // ---- the instance inspector over an effect with overridden children --------
        s.step("place two instances of the orb", WikiEditorScenario::loadInstances).frames(40)
         .step("select the overridden sparks", ctx -> {
             // Stored by loadInstances, the step just before this one.
             FXInstanceObject green = ctx.get("green");
             // Expands the hierarchy so the instance's child rows exist and the selected child is
             // visible in the capture.
             expandAll(ctx);
             // placed returns the Sparks emitter inside the green instance, not the one in the
             // plain orb. That copy carries the overridden colour and speed.
             select(ctx, placed(ctx, green, "Sparks"));
             // Done after select because select itself calls inspect on the same info view, which
             // would show it again.
             editor(ctx).sceneView.fxObjectInfoView.setDisplay(false);
         }).frames(20).screenshot("fx-instance-editor")
         .step("open the overrides of the green one", ctx -> FXInstanceOverridesDialog.show(editor(ctx), ctx.get("green"))).frames(6)
         .screenshot("fx-instance-overrides")
         .step("the dialog alone", ctx -> dialogShot(ctx, "fx-instance-overrides_dialog"))
         .step("close the dialog", WikiEditorScenario::closeDialogs);

        // ---- the instance context menu ---------------------------------------------
        // Hovering the submenu entry keeps its popup open for the capture; a press
        // away from the menu closes it afterwards.
        rightClickRow(s, "Orb (green)");
        // Gives the context menu opened by rightClickRow a few frames to appear before its entries
        // are searched.
        s.frames(4)
         .step("open the FX Instance submenu", ctx -> {
             // Only text elements inside a Menu count, so a label reading FX Instance elsewhere on
             // screen, for example in the inspector, is not hovered by mistake.
             UIElement entry = ctx.query().type(TextElement.class).visible().list().stream()
                     .filter(ref -> "FX Instance".equals(ref.text()))
                     .map(ref -> ref.element())
                     .filter(element -> element.getFirstAncestorOfType(Menu.class) != null)
                     .findFirst().orElse(null);
             // Fails the scenario with this message if the context menu has no such entry, instead
             // of hovering nothing and capturing a wrong figure.
             ctx.require("an FX Instance entry", entry != null);
             // Moving to the centre of the entry's bounds hovers it, which opens its submenu. No
             // click is sent.
             ElementBounds bounds = ElementBounds.of(entry);
             // The pointer stays here through the following frames and the screenshot. The press
             // sent by dismissMenu closes the menu afterwards.
             ctx.input().moveTo(bounds.centerX(), bounds.centerY());
         }).frames(6).screenshot("fx-instance-menu");
        // Closes the context menu so it does not cover the next figure.
        dismissMenu(s);

        // ---- the file menu and the fxpack manager ----------------------------------
        s.step("open the file menu", ctx -> editor(ctx).openMenu(4f, 15f, fileMenuBuilder(editor(ctx)))).frames(4)
         .screenshot("editor-file-menu");
        dismissMenu(s);

        // The pack is rebuilt from scratch each run, so the manager always lists the same three
        // effects.
        s.step("export two effects into a pack and manage it", ctx -> {
            // Throws if the old pack file cannot be removed, or wraps an IOException from the
            // exporter.
            exportIntoPack(ctx);
            // Calls the private menu action through reflection, so the manager dialog opens
            // exactly as it does from the File menu.
            showFxPackContents(editor(ctx), pack());
        }).frames(6)
         .step("the manager alone", ctx -> dialogShot(ctx, "fxpack-manager"))
         .step("close the manager", WikiEditorScenario::closeDialogs).frames(2);

        // ---- the timeline transport bar --------------------------------------------
        s.step("the transport bar", ctx ->
                ctx.screenshotElement("timeline-transport", ctx.query().withId("timeline.transport").one()))
         .frames(2);

        // ---- colliders: a box and a trigger sphere under falling sparks -------------
        s.step("load sparks among colliders", WikiEditorScenario::loadColliders).frames(60)
         .step("select the box", ctx -> select(ctx, ctx.get("box"))).frames(4)
         .step("the box", ctx -> ctx.screenshotElement("collision-colliders_box",
                 new ElementRef(editor(ctx).sceneView, "scene")))
         .step("select the trigger sphere", ctx -> select(ctx, ctx.get("sphere"))).frames(4)
         .step("the sphere", ctx -> ctx.screenshotElement("collision-colliders_trigger",
                 new ElementRef(editor(ctx).sceneView, "scene")))
         .step("inspect the physics", ctx -> {
             // Stored by loadColliders during the previous step.
             ParticleEmitter sparks = ctx.get("sparks");
             // select fills the inspector and sets the gizmo and info view on the emitter. The
             // next line then replaces the inspector contents with the physics setting alone.
             select(ctx, sparks);
             // This inspect overload takes only the configurable. The group it builds gets no
             // instance decoration.
             editor(ctx).inspectorView.inspect(sparks.config.physics);
             // Expands every collapsible group in the inspector so the capture shows all physics
             // fields.
             KilaUiTestKit.openEveryGroup(ctx);
         }).frames(10)
         .step("the contacts", ctx -> ctx.screenshotElement("collision-colliders_contacts",
                 new ElementRef(editor(ctx).sceneView, "scene")))
         .screenshot("collision-colliders")
         .step("the physics inspector", ctx -> ctx.screenshotElement("collision-inspector",
                 new ElementRef(editor(ctx).inspectorView, "inspector")));

        // ---- an animated glTF model source ------------------------------------------
        s.step("load an animated fox", WikiEditorScenario::loadFox).frames(30)
         .step("inspect its model source", ctx -> {
             // Stored by loadFox.
             ParticleEmitter fox = ctx.get("fox");
             // Selecting first points the gizmo and info view at the fox. The next line narrows
             // the inspector to the model source.
             select(ctx, fox);
             // getModel returns the MeshData built in loadFox. Its groups include those of the
             // AnimatedGltfModelSource.
             editor(ctx).inspectorView.inspect(fox.config.renderer.getModel());
         })
         .frames(4)
         .step("scroll down to the phase rows", ctx -> {
             // If the label is not found the step does nothing, and the screenshot is taken from
             // the current scroll position.
             UIElement row = KilaUiTestKit.label(ctx, "Interpolate Frames");
             // Scrolls the inspector so the Interpolate Frames row is on screen before the
             // capture.
             if (row != null) KilaUiTestKit.scrollIntoView(row);
         }).frames(6)
         .screenshot("gltf-animated-source");

        // ---- a spot light over embers ------------------------------------------------
        s.step("load a spot light over embers", WikiEditorScenario::loadLight).frames(40)
         .step("select the light", ctx -> select(ctx, ctx.get("light"))).frames(10)
         .screenshot("lights-light-inspector");

        // ---- the Kila material inspector ---------------------------------------------
        s.step("load a Kila fire", WikiEditorScenario::loadKila).frames(40)
         .step("inspect its material", ctx -> {
             editor(ctx).inspectorView.inspect((IConfigurable) ctx.get("kila"));
             KilaUiTestKit.openEveryGroup(ctx);
         }).frames(10)
         .screenshot("kila-inspector");

        // ---- the Kila preset gallery and module list ---------------------------------
        KilaUiTestKit.clickOn(s, "the presets button", ctx -> KilaUiTestKit.label(ctx, "Browse Presets..."));
        // The gallery counts as open once a dialog shows the Lightning label, so the capture waits
        // for its contents and not just for the click.
        s.waitUntil("the gallery is open", ctx -> KilaUiTestKit.dialogLabel(ctx, "Lightning") != null)
         .step("move the pointer off the gallery", ctx -> ctx.input().moveTo(300, 300)).frames(6)
         .step("the gallery alone", ctx -> dialogShot(ctx, "kila-presets"))
         .step("close the gallery", WikiEditorScenario::closeDialogs).frames(2);
        // Clicks the Add Module button in the still-inspected Kila material, which opens the list
        // of modules.
        KilaUiTestKit.clickOn(s, "the add module button", ctx -> KilaUiTestKit.label(ctx, "+ Add Module..."));
        // Waits for the Fresnel label inside a dialog, as a sign that the module list has been
        // filled.
        s.waitUntil("the module list is open", ctx -> KilaUiTestKit.dialogLabel(ctx, "Fresnel") != null)
         .step("move the pointer off the list", ctx -> ctx.input().moveTo(300, 300)).frames(4)
         .step("the module list alone", ctx -> dialogShot(ctx, "kila-modules"))
         .step("close the module list", WikiEditorScenario::closeDialogs);

        // ---- the dynamic lights config screen ----------------------------------------
        s.step("close the project", ctx -> editor(ctx).closeCurrentProject(false, null))
         .step("open the dynamic lights config", ctx -> ctx.mc().setScreen(lightConfigScreen())).frames(10)
         .screenshot("lights-config");

        // ---- teardown -------------------------------------------------------------
        s.teardown("clean up", ctx -> {
            // Turned on by loadColliders. Reset here so later scenarios do not draw collision
            // debug shapes.
            CollisionDebug.enabled = false;
            // By this point the config screen may have replaced the editor screen, and then there
            // is no editor to close.
            if (ctx.mc().screen instanceof ModularUIScreen) {
                // The query can be empty even on a ModularUIScreen, so the next line checks for
                // that before closing.
                List<ElementRef> editors = ctx.query().type(FXEditor.class).list();
                if (!editors.isEmpty()) {
                    // Closes the project before its backing files are deleted below.
                    editors.getFirst().as(FXEditor.class).closeCurrentProject(false, null);
                }
            }
            // Removes the orb.fx folder written by writeFixtures, including any file inside it.
            deleteTree(fixtureDir());
            // A pack that cannot be deleted now, or a fox model below, is queued for deletion at
            // JVM exit instead.
            File pack = pack();
            if (pack.exists() && !pack.delete()) pack.deleteOnExit();
            // Same path that writeFixtures wrote the fox model to and that FOX resolves to.
            File fox = new File(LDLib2.getAssetsDir(), "photon/models/uitest_wiki_fox.glb");
            if (fox.exists() && !fox.delete()) fox.deleteOnExit();
            // Drops cached effects so a later scenario does not read the orb that was just
            // deleted.
            FXHelper.clearCache();
        });
    }

    // ---- editor plumbing -------------------------------------------------------------

    private static FXEditor editor(TestContext ctx) {
        // one() expects exactly one FXEditor on screen. Every helper that reaches the editor goes
        // through this lookup.
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    /** Loads a project into the editor, replacing the current one, and points the camera. */
    private static void open(TestContext ctx, FXProject project, Vector3f lookAt, double radius, double yaw, double pitch) {
        // Each load method calls this with a new FXProject, so at most one scenario project is
        // open at a time.
        FXEditor editor = editor(ctx);
        if (editor.getCurrentProject() != null) {
            editor.closeCurrentProject(false, null);
        }
        // Loading the project rebuilds the hierarchy, which is why expandAll runs after it and not
        // before.
        editor.loadProject(project, null);
        // The object info popup is never part of the figures.
        editor.sceneView.fxObjectInfoView.setDisplay(false);
        // Expanding right away lets later steps find child rows, such as the instance rows clicked
        // by rightClickRow.
        expandAll(ctx);
        // The renderer may still be null while the scene is not set up. In that case the camera
        // keeps its current view.
        WorldSceneRenderer renderer = (WorldSceneRenderer) editor.sceneView.sceneEditor.scene.getRenderer();
        // lookAt is the orbit centre and radius its distance. For example, loadInstances orbits
        // the point at height 1.2 from 9.5 away, between orbs placed 2.6 to each side.
        if (renderer != null) {
            renderer.setCameraLookAt(lookAt, radius, yaw, pitch);
        }
    }

    /** Fill the inspector with an object's groups, as a selection in the hierarchy would. */
    private static void select(TestContext ctx, IFXObject object) {
        // Mirrors what a click in the hierarchy would do, without moving the pointer. The
        // inspector, the info view and the transform gizmo all follow the object.
        FXEditor editor = editor(ctx);
        // The two nulls are passed through as given. The returned group is what the decoration
        // below extends.
        ConfiguratorGroup group = editor.inspectorView.inspect(object, null, null);
        // Adds the instance override controls to the inspected groups.
        FXInstanceInspector.decorate(editor, group, object);
        // The info view is then filled for the selected object. open and the instance step hide it
        // again where a figure should not show it.
        editor.sceneView.fxObjectInfoView.inspect(object);
        // The gizmo follows the object's transform, so it appears at the object's place in the
        // scene captures.
        editor.sceneView.sceneEditor.setTransformGizmoTarget(object.transform());
    }

    /**
     * Expands exactly three levels: the root, its children and their children. Deeper nodes stay
     * collapsed. Does nothing before a project's tree exists.
     */
    private static void expandAll(TestContext ctx) {
        // Both the tree list and the root node are read from the hierarchy view of the one editor
        // on screen.
        TreeList<FXObjectTreeNode> tree = editor(ctx).hierarchyView.treeList;
        FXObjectTreeNode root = editor(ctx).hierarchyView.getRootNode();
        if (root == null) {
            return;
        }
        // A collapsed root would hide every row below it, so it is expanded first.
        tree.expandNode(root);
        // For the orb instances, the second level is each instance and the third level is the
        // emitters and light inside it.
        for (FXObjectTreeNode node : root.getChildren()) {
            tree.expandNode(node);
            for (FXObjectTreeNode child : node.getChildren()) {
                tree.expandNode(child);
            }
        }
    }

    /** A stable id derived from the object's name. */
    private static UUID id(String name) {
        // nameUUIDFromBytes hashes its input, so the same name always gives the same UUID from run
        // to run. For example, "Core" hashes "wiki_editor/Core".
        return UUID.nameUUIDFromBytes(("wiki_editor/" + name).getBytes());
    }

    /** Names the object and gives its transform a stable id. */
    private static <T extends IFXObject> T named(T object, String name) {
        // The name is what the hierarchy row and placed() match against.
        object.setName(name);
        // Objects built with the same name get the same internal id. The Sparks in the orb and the
        // Sparks emitter built by loadColliders use different calls, though, since loadColliders
        // does not go through named().
        object.transform()._setInternalID(id(name));
        // Returns the same object, so calls can be chained around a constructor or showcase.
        return object;
    }

    private static File fixtureDir() {
        // The path segment must match the DIR part of ORB for the instances to resolve the written
        // file.
        return new File(LDLib2.getAssetsDir(), "photon/fx/" + DIR);
    }

    private static File pack() {
        // The file lives in the fxpacks directory. exportIntoPack recreates it and the teardown
        // deletes it.
        return new File(FXPacks.getFxPacksDir(), PACK + ".fxpack");
    }

    // ---- the source effect ----------------------------------------------------------

    /** The orb effect: a core, a ring, sparks and a glow light. */
    private static FX orb() {
        // Builds the effect in memory. Both writeFixtures and exportIntoPack call this, and each
        // call makes new objects.
        FX fx = new FX();
        // showcase builds an emitter from the given preset. named then gives it the name that
        // placed() and the hierarchy rows look up.
        ParticleEmitter core = named(KilaGalleryScenario.showcase(KilaPresets.CHARGE_ORB), "Core");
        // All three axes get the same start size, so the core stays uniform. The ring below does
        // the same with a larger value.
        core.config.setStartSize(new NumberFunction3(1.4, 1.4, 1.4));
        ParticleEmitter ring = named(KilaGalleryScenario.showcase(KilaPresets.SHOCKWAVE), "Ring");
        ring.config.setStartSize(new NumberFunction3(2.2, 2.2, 2.2));
        ParticleEmitter sparks = named(KilaGalleryScenario.showcase(KilaPresets.SPARKS), "Sparks");

        // Added as a child of the effect. In the green instance, loadInstances later removes it by
        // this name.
        LightObject light = named(new LightObject(), "Glow Light");
        // A constant HDR colour. setIntensity and setRange below use constant functions, so these
        // values do not change over time.
        light.config.setColor(new HDRConstantColor(new HDRColor(0.6f, 0.5f, 1f, 1f, 1f)));
        light.config.setIntensity(NumberFunction.constant(8));
        light.config.setRange(NumberFunction.constant(6));

        // Every object sits 1.2 above the effect origin, the same height that loadInstances aims
        // the camera at.
        for (IFXObject object : List.of(core, ring, sparks, light)) {
            object.transform().localPosition(new Vector3f(0, 1.2f, 0));
            // Adds the object straight into the effect's object list, with no parent set on its
            // transform.
            fx.getFxData().objects().add(object);
        }
        return fx;
    }

    /**
     * Writes the orb as a compressed nbt {@code .fx} file and copies the fox model
     * into the assets directory.
     */
    private static void writeFixtures(TestContext ctx) {
        try {
            // The registry is passed so serialization can write registry-backed references.
            CompoundTag tag = orb().serializeNBT(Platform.getFrozenRegistry());
            // Stored with the version FXProject expects, so the file is read as a current project.
            tag.putInt("version", FXProject.VERSION);
            File file = new File(fixtureDir(), "orb.fx");
            // Creates uitest_wiki and any missing parent folders. writeCompressed does not create
            // them.
            Files.createDirectories(file.getParentFile().toPath());
            NbtIo.writeCompressed(tag, file.toPath());

            // The same fox.glb the rendering suite reads. A null result fails the require below
            // before any write happens.
            byte[] bytes = AnimatedGltfRenderScenario.readFixture();
            ctx.require("fox.glb was found", bytes != null);
            File fox = new File(LDLib2.getAssetsDir(), "photon/models/uitest_wiki_fox.glb");
            Files.createDirectories(fox.getParentFile().toPath());
            // Files.write replaces an existing file, so reruns overwrite the previous copy.
            Files.write(fox.toPath(), bytes);
        } catch (IOException e) {
            // Any IO failure ends the step with this message. The cache is then left as it was.
            throw new IllegalStateException("could not write the fixtures", e);
        }
        // Clears cached effects so the orb placed next is read from the file just written.
        FXHelper.clearCache();
    }

    // ---- instances --------------------------------------------------------------------

    /** The first object below the instance with the given name. */
    @Nullable
    private static IFXObject placed(TestContext ctx, FXInstanceObject instance, String name) {
        // A one-slot array because a lambda cannot assign a local variable. It stays null when no
        // object matches.
        IFXObject[] found = new IFXObject[1];
        // executeAll visits the instance and everything below it. The check below skips the
        // instance itself and any node that is not an IFXObject.
        instance.executeAll(scene -> {
            if (scene == instance || !(scene instanceof IFXObject object)) return;
            // The null test keeps the first match in visiting order. A later object with the same
            // name does not replace it.
            if (name.equals(object.getName()) && found[0] == null) {
                found[0] = object;
            }
        });
        return found[0];
    }

    /**
     * Two orbs: the green one is edited - recoloured sparks and core, a disabled ring,
     * a removed light and an added glow emitter. The other one stays untouched.
     */
    private static void loadInstances(TestContext ctx) {
        // An empty project holds only the two instances. The camera centre sits at the orbs' child
        // height of 1.2, between both orbs.
        open(ctx, new FXProject(), new Vector3f(0, 1.2f, 0), 9.5, 0.5, 0.32);
        FXEditor editor = editor(ctx);
        // Both instances hang under the runtime root, so they appear as top-level rows in the
        // hierarchy.
        Transform root = editor.runtime.root.transform();

        // create can return null, for example when the orb file cannot be resolved. The require
        // turns that into a readable failure.
        FXInstanceObject plain = editor.instances.create(ORB, root);
        ctx.require("the orb was placed", plain != null);
        plain.setName("Orb");
        // The two orbs are placed 2.6 to each side of the origin, 5.2 apart, so both fit the view
        // set above.
        plain.transform().localPosition(new Vector3f(-2.6f, 0, 0));

        FXInstanceObject green = editor.instances.create(ORB, root);
        ctx.require("the second orb was placed", green != null);
        green.setName("Orb (green)");
        green.transform().localPosition(new Vector3f(2.6f, 0, 0));

        // The cast assumes showcase returned a ParticleEmitter, as the orb builder declares. The
        // require then only guards against a missing child.
        ParticleEmitter sparks = (ParticleEmitter) placed(ctx, green, "Sparks");
        ctx.require("its sparks", sparks != null);
        // The same colour the Extra Glow emitter uses below.
        sparks.config.setStartColor(NumberFunction.color(0xFF6CFF8A));
        sparks.config.setStartSpeed(NumberFunction.constant(3));

        ParticleEmitter core = (ParticleEmitter) placed(ctx, green, "Core");
        ctx.require("its core", core != null);
        // The colour only changes when the core's first material is a KilaMaterial. Otherwise the
        // core keeps its original look.
        if (core.config.renderer.getMaterials().getFirst().getMaterial() instanceof KilaMaterial kila) {
            kila.color = new HDRColor(0.35f, 1f, 0.5f, 1f, 2f);
        }

        IFXObject ring = placed(ctx, green, "Ring");
        ctx.require("its ring", ring != null);
        // Disabled through the instance manager, so the change is kept as an override and not just
        // hidden.
        editor.instances.setEnabled(ring, false);

        IFXObject light = placed(ctx, green, "Glow Light");
        ctx.require("its light", light != null);
        // Removed through the hierarchy view, as a user deleting the row would do.
        editor.hierarchyView.removeSceneObject(light);

        ParticleEmitter glow = named(KilaGalleryScenario.showcase(KilaPresets.GLOW), "Extra Glow");
        glow.config.setStartColor(NumberFunction.color(0xFF6CFF8A));
        glow.config.setStartSize(new NumberFunction3(2.5, 2.5, 2.5));
        // Parented to the green instance, so the glow moves with it and counts as an added child.
        glow.transform().parent(green.transform(), false);
        // Same local height as the orb's own objects, so the glow centres on the core.
        glow.transform().localPosition(new Vector3f(0, 1.2f, 0));
        // Registers the new object with the hierarchy view, so it gets a row.
        editor.hierarchyView.addSceneObject(glow);

        // Called once after all edits, so the instance manager picks them up before the overrides
        // dialog reads them.
        editor.instances.changed();
        // The green instance is stored for the selection step and the overrides dialog.
        ctx.put("green", green);
    }

    // ---- fxpack ------------------------------------------------------------------------

    /** The pack the manager screenshot opens: the orb, a sparkle and a shockwave. */
    private static void exportIntoPack(TestContext ctx) {
        // Any leftover pack must go first. If it cannot be deleted, the require fails the step, so
        // the pack is never appended to an old file.
        File pack = pack();
        if (pack.exists() && !pack.delete()) {
            ctx.require("the old pack is gone", false);
        }
        try {
            // Three calls write into the same file under the entry names orb, sparkle and
            // shockwave. The second and third add to what the first created.
            FXPackExporter.exportInto(pack, PACK, "orb", orb(), Platform.getFrozenRegistry());
            // Single-object effects, each holding one showcase emitter, so the pack lists effects
            // of different sizes.
            FX sparkle = new FX();
            sparkle.getFxData().objects().add(named(KilaGalleryScenario.showcase(KilaPresets.SPARKS), "Sparkle"));
            FXPackExporter.exportInto(pack, PACK, "sparkle", sparkle, Platform.getFrozenRegistry());
            FX ring = new FX();
            ring.getFxData().objects().add(named(KilaGalleryScenario.showcase(KilaPresets.SHOCKWAVE), "Shockwave"));
            FXPackExporter.exportInto(pack, PACK, "shockwave", ring, Platform.getFrozenRegistry());
        } catch (IOException e) {
            // Any exporter IO failure stops the scenario with this message.
            throw new IllegalStateException("exporting the pack failed", e);
        }
    }

    // ---- collision figures ---------------------------------------------------------------

    /**
     * Sparks falling under gravity onto a box collider, which they bounce off, and a
     * trigger sphere, which kills them. Collision debug drawing is switched on.
     */
    private static void loadColliders(TestContext ctx) {
        // A new project is built for this figure, and open below replaces the instance scene.
        FXProject project = new FXProject();
        var objects = project.getFx().getFxData().objects();

        // Built by hand rather than with showcase, so every field that matters to the figure is
        // set right here.
        ParticleEmitter sparks = new ParticleEmitter();
        sparks.setName("Sparks");
        var config = sparks.config;
        config.setLooping(true);
        config.setDuration(100);
        // Each spark gets a random lifetime between 60 and 90 and a random start speed between 2
        // and 4.
        config.setStartLifetime(new RandomConstant(60, 90));
        config.setStartSpeed(new RandomConstant(2, 4));
        config.setStartSize(new NumberFunction3(0.12, 0.12, 0.12));
        config.setStartColor(NumberFunction.color(0xFFFFB050));
        // 800 is above 10 emitted per unit of time multiplied by the longest lifetime of 90, so
        // the cap does not clip the stream.
        config.setMaxParticles(800);
        Cone cone = new Cone();
        // A 25 degree cone keeps the sparks in a narrow stream above the colliders.
        cone.setAngle(25);
        config.shape.setShape(cone);
        config.emission.setEmissionRate(NumberFunction.constant(10));

        PhysicsSetting physics = config.physics;
        // Collisions are only checked when both physics and collision are turned on.
        physics.setEnable(true);
        physics.setHasCollision(true);
        physics.setGravity(NumberFunction.constant(0.6f));
        // Every contact bounces.
        physics.setBounceChance(NumberFunction.constant(1));
        // Rebound strength. Together with the bounce chance of 1, each spark that hits the box
        // comes back with this factor applied.
        physics.setBounceRate(NumberFunction.constant(0.5f));
        // Sparks entering the trigger sphere die.
        physics.collision.setKillOnTriggerEnter(true);
        // The default material is removed first, so the Kila sparks material is the only one in
        // the list.
        config.renderer.getMaterials().clear();
        config.renderer.getMaterials().add(new MaterialSetting(KilaPresets.SPARKS.create()));
        sparks.transform().localPosition(new Vector3f(0, 1.6f, 0));
        objects.add(sparks);

        ColliderObject box = new ColliderObject();
        box.setName("Box");
        box.config.setShape(ColliderConfig.Shape.Box);
        // The box sits off centre to one side below the emitter, and the sphere to the other side,
        // so falling sparks can reach both.
        box.transform().localPosition(new Vector3f(0.9f, -0.5f, 0.2f));
        objects.add(box);

        ColliderObject sphere = new ColliderObject();
        sphere.setName("Trigger Sphere");
        sphere.config.setShape(ColliderConfig.Shape.Sphere);
        sphere.config.setRadius(0.7f);
        // Set as a trigger, so together with setKillOnTriggerEnter the sphere removes sparks
        // instead of bouncing them.
        sphere.config.setTrigger(true);
        sphere.transform().localPosition(new Vector3f(-0.9f, 0.4f, 0));
        objects.add(sphere);

        // Turned on before open, so the first frames already draw the collider outlines. The
        // teardown turns it off.
        CollisionDebug.enabled = true;
        // The camera looks at a point above the emitter, from 5.4 away, to frame the stream and
        // both colliders.
        open(ctx, project, new Vector3f(0.5f, 2.6f, 0.5f), 5.4, 0.6, 0.28);
        // All three objects are stored for the later selection and inspection steps.
        ctx.put("sparks", sparks);
        ctx.put("box", box);
        ctx.put("sphere", sphere);
    }

    // ---- animated glTF -------------------------------------------------------------------

    /** A single animated fox, rendered as a model particle with a per-particle phase. */
    private static void loadFox(TestContext ctx) {
        // A project with a single model particle for the animated glTF figure.
        FXProject project = new FXProject();
        ParticleEmitter fox = new ParticleEmitter();
        fox.setName("Fox");
        var config = fox.config;
        config.setLooping(true);
        config.setDuration(200);
        // A lifetime of 200 equals the duration of 200, so the one fox lives through the whole
        // loop.
        config.setStartLifetime(NumberFunction.constant(200));
        config.setStartSpeed(NumberFunction.constant(0));
        // The model is large; scale it down to scene size.
        config.setStartSize(new NumberFunction3(0.018, 0.018, 0.018));
        // With at most one particle, the burst below cannot add a second fox.
        config.setMaxParticles(1);
        // Together with a start speed of 0, a zero shape scale gives no spread or drift to the
        // spawned fox.
        config.shape.setScale(new NumberFunction3(0, 0, 0));
        // No continuous emission: one burst spawns the single fox.
        config.emission.setEmissionRate(NumberFunction.constant(0));
        // Fires once at time 0, for one cycle, with a count of 1.
        EmissionSetting.Burst burst = new EmissionSetting.Burst();
        burst.time = 0;
        burst.setCount(NumberFunction.constant(1));
        burst.cycles = 1;
        config.emission.getBursts().add(burst);

        var renderer = config.renderer;
        // Model mode draws the mesh from setModel in place of a flat sprite.
        renderer.setRenderMode(ParticleRendererSetting.Mode.Model);
        AnimatedGltfModelSource source = new AnimatedGltfModelSource(FOX);
        // Each particle gets its own animation phase, which the inspector's phase rows expose.
        source.setPerParticlePhase(true);
        // The source is wrapped in MeshData. getModel in the inspection step returns this wrapper.
        renderer.setModel(new MeshData(source));
        renderer.getMaterials().clear();
        // A plain texture material, with depth writes and face culling turned on, is used for the
        // fox's surfaces.
        renderer.getMaterials().add(new MaterialSetting(
                new TextureMaterial(Identifier.parse("textures/block/orange_terracotta.png")))
                .setDepthMask(true).setCull(true));
        project.getFx().getFxData().objects().add(fox);
        // The camera aims at a point 1.9 up, from 4.2 away, to frame the scaled-down fox.
        open(ctx, project, new Vector3f(0, 1.9f, 0), 4.2, 0.9, 0.25);
        ctx.put("fox", fox);
    }

    // ---- lights ----------------------------------------------------------------------

    /** A warm volumetric spot light over light-emitting embers. */
    private static void loadLight(TestContext ctx) {
        // A project with a spot light above an emitter that gives off light.
        FXProject project = new FXProject();

        LightObject light = new LightObject();
        light.setName("Spot");
        // A spot light needs the outer angle set below. Range and colour are set as for the orb's
        // glow light.
        light.config.setType(LightConfig.Type.Spot);
        light.config.setRange(NumberFunction.constant(6));
        light.config.setOuterAngle(35);
        light.config.setColor(new HDRConstantColor(new HDRColor(1f, 0.75f, 0.45f, 1f, 1f)));
        // Volumetric drawing is turned on, so the figure shows the light's cone in the air.
        light.config.getVolumetric().setEnable(true);
        // Set 3 up, so the cone falls over the embers at the origin.
        light.transform().localPosition(new Vector3f(0, 3.0f, 0));

        ParticleEmitter embers = new ParticleEmitter();
        embers.setName("Embers");
        // Light emission is turned on, so the particles themselves light the scene as well.
        embers.config.lightEmission.setEnable(true);
        embers.config.renderer.getMaterials().clear();
        embers.config.renderer.getMaterials().add(new MaterialSetting(KilaPresets.SPARKS.create()));

        project.getFx().getFxData().objects().add(light);
        project.getFx().getFxData().objects().add(embers);
        // The camera sits 9.0 away, aimed at a point 2.5 up, so both the light and the embers are
        // framed.
        open(ctx, project, new Vector3f(0.5f, 2.5f, 0.5f), 9.0, 0.6, 0.45);
        ctx.put("light", light);
    }

    // ---- Kila material ---------------------------------------------------------------

    /** The Kila fire preset; its material is stored for the inspector. */
    private static void loadKila(TestContext ctx) {
        FXProject project = new FXProject();
        // Built from the Kila fire preset, so its first material is a KilaMaterial.
        ParticleEmitter fire = KilaGalleryScenario.showcase(KilaPresets.FIRE);
        fire.setName("Fire");
        fire.config.setStartSize(new NumberFunction3(2, 2, 2));
        // The fire is the only object in the project.
        project.getFx().getFxData().objects().add(fire);
        open(ctx, project, new Vector3f(0, 1.2f, 0), 5.0, 0.5, 0.2);
        // Only the first material is stored. The inspection step casts it to IConfigurable.
        ctx.put("kila", fire.config.renderer.getMaterials().getFirst().getMaterial());
    }

    // ---- menus -------------------------------------------------------------------------

    /**
     * Selects the named hierarchy row with a left click, then right-clicks it to open
     * its context menu.
     */
    private static void rightClickRow(ScenarioBuilder s, String name) {
        // The actions are split into separate steps, one input event per step, so frames can run
        // between them. The position is found once and reused through the clickAt key.
        s.step("hover the " + name + " row", ctx -> {
            FXHierarchyView view = editor(ctx).hierarchyView;
            // isInside keeps only labels inside the hierarchy view. A label with the same text
            // elsewhere, such as in the inspector, is skipped.
            UIElement row = ctx.query().type(TextElement.class).withText(name).list().stream()
                    .map(ref -> ref.element())
                    .filter(element -> isInside(element, view))
                    .findFirst().orElse(null);
            // A missing row fails with the row's name in the message.
            ctx.require("a row named " + name, row != null);
            ElementBounds bounds = ElementBounds.of(row);
            // Slightly inside the row's left edge.
            float[] at = ctx.put("clickAt", new float[]{bounds.x() + 12, bounds.centerY()});
            // Hovering first, before pressing, gives the press a target the row can react to.
            ctx.input().moveTo(at[0], at[1]);
        });
        // Button 0 is the left button. This press and release select the row.
        s.step("select it", ctx -> {
            float[] at = ctx.get("clickAt");
            ctx.input().mouseDown(at[0], at[1], 0);
        });
        s.step("release the selection", ctx -> {
            float[] at = ctx.get("clickAt");
            ctx.input().mouseUp(at[0], at[1], 0);
        });
        // Two frames let the selection settle before the right click.
        s.frames(2);
        // Button 1 is the right button. Its press and release open the row's context menu.
        s.step("press", ctx -> {
            float[] at = ctx.get("clickAt");
            ctx.input().mouseDown(at[0], at[1], 1);
        });
        s.step("release", ctx -> {
            float[] at = ctx.get("clickAt");
            ctx.input().mouseUp(at[0], at[1], 1);
        });
    }

    /** Closes an open menu by clicking an empty spot near the bottom of the scene view. */
    private static void dismissMenu(ScenarioBuilder s) {
        // Computed when the step runs, since the scene view's bounds are only known once laid out.
        // For a view at y 40 with height 300, it clicks at y 320, horizontally centred.
        Function<TestContext, float[]> spot = ctx -> {
            ElementBounds bounds = ElementBounds.of(editor(ctx).sceneView);
            return new float[]{bounds.x() + bounds.width() * 0.5f, bounds.y() + bounds.height() - 20};
        };
        // The spot is stored under awayAt, so the release lands at exactly the same place as the
        // press.
        s.step("press away from the menu", ctx -> {
            float[] at = ctx.put("awayAt", spot.apply(ctx));
            ctx.input().mouseDown(at[0], at[1], 0);
        });
        s.step("release away from the menu", ctx -> {
            float[] at = ctx.get("awayAt");
            ctx.input().mouseUp(at[0], at[1], 0);
        });
        // Three frames let the menu close before the next section starts.
        s.frames(3);
    }

    /**
     * Walks the parent chain from the element upward. It returns true if the element is the
     * ancestor itself, and false when the chain ends without meeting it.
     */
    private static boolean isInside(UIElement element, UIElement ancestor) {
        for (UIElement e = element; e != null; e = e.getParent()) {
            if (e == ancestor) return true;
        }
        return false;
    }

    // ---- dialogs ---------------------------------------------------------------------

    /** Captures the overlay of the most recently opened dialog. */
    private static void dialogShot(TestContext ctx, String label) {
        // At least one dialog must exist. The last one in the query's order is taken as the
        // newest.
        List<ElementRef> dialogs = ctx.query().type(Dialog.class).list();
        ctx.require("a dialog is open", !dialogs.isEmpty());
        // Only the dialog's overlay is captured, not the whole screen.
        ctx.screenshotElement(label, new ElementRef(dialogs.getLast().as(Dialog.class).overlay, "dialog"));
    }

    /**
     * Closes every dialog the query finds, including dialogs nested over one another.
     */
    private static void closeDialogs(TestContext ctx) {
        for (ElementRef dialog : ctx.query().type(Dialog.class).list()) {
            ((Dialog) dialog.element()).close();
        }
    }

    /** The File menu's own builder, read through {@link MenuTab}'s private createMenu. */
    private static TreeBuilder.Menu fileMenuBuilder(FXEditor editor) {
        // The builder returned is the menu's own, so the figure matches what clicking File would
        // show.
        try {
            Method method = MenuTab.class.getDeclaredMethod("createMenu");
            method.setAccessible(true);
            // Invoked on the editor's fileMenu. Any reflective failure, including one thrown
            // inside createMenu, is rethrown as IllegalStateException.
            return (TreeBuilder.Menu) method.invoke(editor.fileMenu);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code FXFileActions#showFxPackContents} is the menu action; it is private. */
    private static void showFxPackContents(FXEditor editor, File file) {
        try {
            // Looked up by its exact parameter types, Editor and File. A different signature fails
            // the lookup.
            Method method = FXFileActions.class.getDeclaredMethod(
                    "showFxPackContents", Editor.class, File.class);
            method.setAccessible(true);
            // null is the receiver because the method is static. The editor and the pack file are
            // its arguments.
            method.invoke(null, editor, file);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "dynamic_lights" section of the Photon client config, on its own screen. */
    private static Screen lightConfigScreen() {
        // Picks the first CLIENT config registered for photon. orElseThrow fails the step when
        // there is none.
        ModConfig config = ModConfigs.getModConfigs("photon").stream()
                .filter(c -> c.getType() == ModConfig.Type.CLIENT)
                .findFirst().orElseThrow();
        // The top section screen has no parent screen. It serves only as the parent for the
        // sub-section built below.
        ConfigurationScreen.ConfigurationSectionScreen parent = new ConfigurationScreen.ConfigurationSectionScreen(
                null, ModConfig.Type.CLIENT, config, Component.translatable("photon.configuration.title"));
        // The filter passes every element through unchanged, so no entry is hidden.
        ConfigurationScreen.ConfigurationSectionScreen.Context context =
                ConfigurationScreen.ConfigurationSectionScreen.Context.top("photon", parent, config,
                        (c, key, element) -> element);
        // Both the spec and the values are read under the same dynamic_lights key, so the screen
        // pairs each option with its current value.
        UnmodifiableConfig spec = (UnmodifiableConfig) PhotonConfig.CONFIG_SPEC.getSpec().get("dynamic_lights");
        UnmodifiableConfig values = (UnmodifiableConfig) PhotonConfig.CONFIG_SPEC.getValues().get("dynamic_lights");
        // Builds the sub-section screen directly, showing just this section instead of the whole
        // config tree.
        return new ConfigurationScreen.ConfigurationSectionScreen(
                context, parent, spec.valueMap(), "dynamic_lights", values.entrySet(),
                Component.translatable("photon.configuration.dynamic_lights"));
    }

    // ---- cleanup ---------------------------------------------------------------------

    private static void deleteTree(File root) {
        // Does nothing for a path that does not exist, so the teardown works even when the
        // fixtures were never written.
        if (!root.exists()) {
            return;
        }
        // listFiles returns null for a plain file or on an IO error. In that case only the file
        // itself is deleted.
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are deleted first because a non-empty folder cannot be deleted.
                deleteTree(child);
            }
        }
        // Anything that cannot be removed now is queued to be deleted when the JVM exits.
        if (!root.delete()) {
            root.deleteOnExit();
        }
    }
}
