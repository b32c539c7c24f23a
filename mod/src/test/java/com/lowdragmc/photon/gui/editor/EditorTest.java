/*
 * Drives the effect editor through the console's input lines (click x y button, type, key, drag,
 * tick) and checks the editor's runtime: objects, parenting, undo and redo, saving and reopening,
 * the scene preview's time and the scene's draws. Elements are found by their shown text or their
 * id after a fresh layout, and a click lands on an element's centre. Every test begins with File ›
 * New Project. The static helpers are public and are reused by FXInstanceEditingTest, which sets
 * mc here itself.
 */
package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.collider.ColliderObject;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.mojang.blaze3d.systems.FrameDraws;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NbtIo;
import net.neoforged.fml.loading.ConsoleLauncher;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The effect editor, opened with /photon_editor and driven by the console's window input. */
public class EditorTest {
    /**
     * Shared with FXInstanceEditingTest, whose boot assigns it too.
     */
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        mc = ConsoleLauncher.boot(message -> {});
    }

    @BeforeEach
    void openWithANewProject() {
        console("/photon_editor");
        assertInstanceOf(ModularUIScreen.class, mc.screen);
        click("File");
        click("New Project");
    }

    public static void console(String line) {
        // Each console line must be accepted, or the test fails at once.
        assertTrue(ConsoleLauncher.handle(mc, line));
    }

    public static FXEditor editor() {
        // Takes the first FXEditor in the screen's element tree, and throws if there is none.
        return ((ModularUIScreen) mc.screen).modularUI.getWindow().selfAndAllChildren()
                .filter(FXEditor.class::isInstance).map(FXEditor.class::cast).findFirst().orElseThrow();
    }

    /** The topmost shown element showing this text. */
    public static UIElement find(String text) {
        var ui = ((ModularUIScreen) mc.screen).modularUI;
        // Layout runs first so display state and positions are current before matching.
        ui.layout();
        return ui.getWindow().selfAndAllChildren()
                .filter(e -> e.isDisplayed() && text.equals(e.getShownText())).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("Nothing shows " + text));
    }

    public static UIElement byId(String id) {
        var ui = ((ModularUIScreen) mc.screen).modularUI;
        ui.layout();
        return ui.getWindow().selfAndAllChildren().filter(e -> id.equals(e.getId())).findFirst().orElseThrow();
    }

    public static void click(UIElement element, int button) {
        ((ModularUIScreen) mc.screen).modularUI.layout();
        // Clicks the centre. An element at 10,20 sized 40×10 is clicked at 30 25. Button 0 is a
        // left click and 1 a right click, which opens context menus here.
        console("click " + (element.getPositionX() + element.getSizeWidth() / 2) + " " + (element.getPositionY() + element.getSizeHeight() / 2) + " " + button);
    }

    public static void click(String text) {
        click(find(text), 0);
    }

    /**
     * Right-clicks the parent row to open its context menu, then picks Add and the object type.
     */
    static void addObject(String under, String type) {
        click(find(under), 1);
        click("Add");
        click(type);
    }

    static NumberConfigurator row(String name) {
        // The number configurator row holding that label; the cast fails if the row is of another
        // kind.
        return (NumberConfigurator) find(name).getFirstAncestorOfType(Configurator.class);
    }

    static IFXObject object(String name) {
        // New objects get lower-case names ("particle", "collider", "empty"), and the first object
        // with a matching name is returned.
        return editor().runtime.objects.values().stream().filter(o -> o.getName().equals(name)).findFirst().orElseThrow();
    }

    static float radius(String collider) {
        // The radius is read from a runtime freshly built from the config, so it reflects the
        // config's current value.
        return ((ColliderObject) object(collider)).config.createRuntime().radius.get();
    }

    @Test
    void anEffectMadeInTheEditorIsSavedAndOpensAgain() throws IOException {
        addObject("root", "Particle Emitter");
        addObject("root", "Collider");
        click(row("ColliderConfig.radius").field, 0);
        console("type 0.8");
        console("key enter");
        // Enter commits 0.8; ctrl+z goes back to the default 0.5 and ctrl+y redoes it.
        assertEquals(0.8f, radius("collider"));
        console("key z ctrl");
        assertEquals(0.5f, radius("collider"));
        console("key y ctrl");
        assertEquals(0.8f, radius("collider"));

        File saved = new File(LDLib2.getAssetsDir(), "made.fxproj");
        // Deleted first, so isFile below proves that this save wrote it.
        saved.delete();
        click("File");
        click("Save As...");
        console("type made");
        click("Confirm");
        assertTrue(saved.isFile());
        // The project file is plain NBT, and the effect sits at data → fx → fxData.
        assertTrue(NbtIo.read(saved.toPath()).getCompoundOrEmpty("data").getCompoundOrEmpty("fx").contains("fxData"), "uncompressed {data:{fx:{fxData}}}");

        click("File");
        click("Close Project");
        // Closing the project leaves the editor with no runtime.
        assertNull(editor().runtime);
        click("File");
        click("Open...");
        click("made.fxproj");
        click("Confirm");
        assertEquals(saved, editor().getCurrentProjectFile());
        assertEquals(2, editor().runtime.objects.size());
        assertEquals(0.8f, radius("collider"));
        // After reopening, the emitter is still a child of the root.
        assertSame(editor().runtime.root.transform(), object("particle").transform().parent());
    }

    @Test
    void draggingARowReparentsItAndNeverUnderItsOwnChild() {
        addObject("root", "Empty");
        addObject("empty", "Collider");
        // These fixed coordinates are taken to be the empty row and, 10 below it, its collider
        // child; a drop onto one's own child is refused.
        console("drag 30 27 30 37");
        assertSame(editor().runtime.root.transform(), object("empty").transform().parent(), "not under its own child");
        addObject("root", "Particle Emitter");
        var emitterRow = find("particle");
        var emptyRow = find("empty");
        // Drags from a point inside the emitter row to the same point inside the empty row.
        console("drag " + (emitterRow.getPositionX() + 20) + " " + (emitterRow.getPositionY() + 5) + " " + (emptyRow.getPositionX() + 20) + " " + (emptyRow.getPositionY() + 5));
        assertSame(object("empty").transform(), object("particle").transform().parent());
        console("key z ctrl");
        assertSame(editor().runtime.root.transform(), object("particle").transform().parent());
    }

    @Test
    void removingAnObjectTakesItsChildrenAndUndoBringsThemBack() {
        addObject("root", "Empty");
        addObject("empty", "Collider");
        click(find("empty"), 1);
        click("Remove");
        // Removing the empty also removes its collider child, both from the runtime and from the
        // saved data.
        assertEquals(0, editor().runtime.objects.size());
        assertTrue(editor().runtime.fxData.objects().isEmpty(), "the saved objects follow");
        console("key z ctrl");
        // Undo brings back both objects together with their parent link.
        assertEquals(2, editor().runtime.fxData.objects().size());
        assertSame(object("empty").transform(), object("collider").transform().parent());
    }

    @Test
    void theSceneReplaysTheEffectAfterAnEdit() {
        addObject("root", "Particle Emitter");
        console("tick 5");
        // The preview's time counts the ticks, so it reads 5 after 5 ticks.
        assertEquals(5, editor().sceneView.particleManager.getTime());
        click(find("particle"), 1);
        click("Rename...");
        console("type sparks");
        click("Confirm");
        assertEquals("sparks", object("sparks").getName());
        click(row("ParticleConfig.duration").field, 0);
        console("type 40");
        console("key enter");
        assertEquals(40, ((ParticleEmitter) object("sparks")).config.getDuration());
        // An inspector edit resets the preview time to 0.
        assertEquals(0, editor().sceneView.particleManager.getTime(), "an inspector edit restarts the preview");
        // Two undos take back the duration edit and the rename, restoring the name "particle" and
        // the duration 100.
        console("key z ctrl");
        console("key z ctrl");
        assertEquals(100, ((ParticleEmitter) object("particle")).config.getDuration());
    }

    @Test
    void theSceneDrawsItsEffectAndTheShapesFromItsCameraWhileTheyAreOn() {
        addObject("root", "Particle Emitter");
        addObject("root", "Collider");
        console("tick 10");
        // The exact list means only these two draws are made: the particle in Photon LAST and the
        // gizmo lines in the scene pass.
        assertEquals(List.of("Photon LAST: photon:pipeline/particle_0", "Photon editor scene: photon:pipeline/gizmo_lines"), drawn());
        // Draw 0 is the particles and draw 1 is the collider's wireframe.
        var particles = centre(FrameDraws.lastFrame().get(0).positions());
        assertTrue(particles.distance(centre(FrameDraws.lastFrame().get(1).positions())) < 1.5f,
                "the collider's wireframe lies around the particles at the emitter, both seen from the scene camera");
        // Toggles the shapes off; from the next frame the gizmo draw is gone.
        click(byId("scene.shapes"), 0);
        console("tick 1");
        assertEquals(List.of("Photon LAST: photon:pipeline/particle_0"), drawn());
    }

    static Vector3f centre(float[] positions) {
        var sum = new Vector3f();
        for (int i = 0; i < positions.length; i += 3) sum.add(positions[i], positions[i + 1], positions[i + 2]);
        // The mean of the xyz triples. An empty array divides 0 by 0 and gives NaN.
        return sum.div(positions.length / 3f);
    }

    static List<String> drawn() {
        return FrameDraws.lastFrame().stream().map(draw -> draw.pass() + ": " + draw.pipeline()).toList();
    }
}
