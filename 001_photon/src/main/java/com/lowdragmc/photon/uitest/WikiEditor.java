package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayout;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.editor.ui.SplittableWindow;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.uitest.ElementRef;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.TimelineSection;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.view.FXTimelineView;
import com.lowdragmc.photon.gui.editor.view.timeline.SectionStrip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.joml.Vector3f;

/// The editor upkeep that every wiki scenario shares: opening and closing the
/// particle editor, loading demos, and finding its parts on screen.
final class WikiEditor {
    /**
     * Kept for scenarios that pick a side; the values are 0 and 1.
     */
    static final int LEFT = 0;
    static final int RIGHT = 1;

    private WikiEditor() {}

    /**
     * Escape and the inventory key are set not to close the editor, so keystrokes in a scenario
     * stay inside it. The last step waits until an FXEditor is present, because the screen and the
     * UI can exist before the editor is laid out.
     */
    static ScenarioBuilder open(ScenarioBuilder s) {
        // This runs before the editor opens, so that layout files written by this run can be told
        // apart from the user's own and deleted afterwards.
        return s.step("keep the user's editor layouts aside", ctx -> keepLayouts())
                .openModularUI("photon editor", ctx ->
                        new ModularUI(UI.of(EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                                .shouldCloseOnEsc(false)
                                .shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty());
    }

    /**
     * The project is closed first and the layouts are restored second, as teardowns in this order.
     */
    static ScenarioBuilder close(ScenarioBuilder s) {
        // holdAtTheEnd turned looping off; the editor outlives the run, so it is turned back on.
        return s.teardown("looping back on", ctx -> {
            List<ElementRef> editors = ctx.query().type(FXEditor.class).list();
            if (editors.isEmpty() || editors.getFirst().as(FXEditor.class).timelineView.isWrapping()) return;
            var toggle = byId(ctx, "timeline.wrapMode");
            float x = toggle.getPositionX() + toggle.getSizeWidth() / 2, y = toggle.getPositionY() + toggle.getSizeHeight() / 2;
            ctx.input().mouseDown(x, y, 0);
            ctx.input().mouseUp(x, y, 0);
        }).teardown("close the project", ctx -> {
            List<ElementRef> editors = ctx.query().type(FXEditor.class).list();
            // A run that failed before the editor appeared has nothing to close.
            if (editors.isEmpty()) return;
            var editor = editors.getFirst().as(FXEditor.class);
            editor.sceneView.particleManager.pause();
            if (editor.getCurrentProject() != null) editor.closeCurrentProject(false, null);
        }).teardown("put the user's editor layouts back", ctx -> restoreLayouts());
    }

    /// Loads a demo as a step, then zooms the timeline so that `ticks` fit into it.
    static ScenarioBuilder show(ScenarioBuilder s, String name, Consumer<TestContext> load, double ticks) {
        // The loaded project gets 10 frames to lay out before the timeline is measured, then 5
        // more after the zoom.
        return s.step(name, load).frames(10)
                .step("fit " + ticks + " ticks into the timeline", ctx -> fitTimeline(ctx, ticks)).frames(5);
    }

    /// Scrolls on the ruler until `ticks` fill it without running past its end,
    /// at most 80 steps each way.
    private static void fitTimeline(TestContext ctx, double ticks) {
        var view = view(ctx);
        var ruler = byId(ctx, "timeline.ruler");
        // The usable width runs from the timeline origin to the right end of the ruler.
        float width = ruler.getPositionX() + ruler.getSizeWidth() - view.originX();
        // The pointer stays on the ruler, half a pixel right of the origin.
        float x = view.originX() + 0.5f;
        float y = rulerY(ctx);
        for (int i = 0; i < 80 && view.scale() * 1.1f * ticks < width; i++) {
            ctx.input().scroll(x, y, 1.0);
        }
        for (int i = 0; i < 80 && view.scale() * ticks > width; i++) {
            ctx.input().scroll(x, y, -1.0);
        }
    }

    static void load(TestContext ctx, WikiDemos.Demo demo, boolean withSections, Vector3f lookAt, double radius,
            double pitch, long tick) {
        var editor = editor(ctx);
        // Playback is paused before the old project closes and paused again after the load, so
        // `simulateTo` is the only thing that moves the scene to `tick`.
        editor.sceneView.particleManager.pause();
        if (editor.getCurrentProject() != null) editor.closeCurrentProject(false, null);
        var project = new FXProject();
        demo.fill(project.getFx(), withSections);
        editor.loadProject(project, null);
        videoLayout(editor);
        // Hide the object info overlay of the scene view.
        editor.sceneView.fxObjectInfoView.setDisplay(false);
        var renderer = editor.sceneView.sceneEditor.scene.getRenderer();
        // The camera uses a fixed yaw of π/2 and the given pitch. Without a renderer, the camera
        // is left as it was.
        if (renderer != null) renderer.setCameraLookAt(lookAt, radius, Math.PI / 2, pitch);
        editor.sceneView.particleManager.pause();
        editor.sceneView.simulateTo(tick);
    }

    /// A fixed four-panel layout for the videos: the scene, the timeline with the
    /// resources, the inspector with the history, and the hierarchy.
    private static void videoLayout(FXEditor editor) {
        var layout = new EditorLayout(
                new SplittableWindow.LayoutConfig("root", false, 74,
                        new SplittableWindow.LayoutConfig(null, true, 54,
                                new SplittableWindow.LayoutConfig(null, false, 100,
                                        new SplittableWindow.LayoutConfig("left", false, 50, null, null),
                                        new SplittableWindow.LayoutConfig("center", false, 50, null, null)),
                                new SplittableWindow.LayoutConfig("bottom", false, 100,
                                        new SplittableWindow.LayoutConfig(null, false, 50, null, null),
                                        new SplittableWindow.LayoutConfig(null, false, 50, null, null))),
                        new SplittableWindow.LayoutConfig("right", true, 62,
                                new SplittableWindow.LayoutConfig(null, false, 50, null, null),
                                new SplittableWindow.LayoutConfig(null, false, 50, null, null))),
                java.util.List.of(
                        new EditorLayout.SlotEntry("fff", java.util.List.of("editor.scene"), "editor.scene"),
                        new EditorLayout.SlotEntry("fsf", java.util.List.of("editor.timeline", "editor.view.resources"), "editor.timeline"),
                        new EditorLayout.SlotEntry("sf", java.util.List.of("editor.view.inspector", "editor.view.history"), "editor.view.inspector"),
                        new EditorLayout.SlotEntry("ss", java.util.List.of("editor.fx_object.hierarchy"), "editor.fx_object.hierarchy")));
        editor.applyLayout(layout);
    }

    /// The directory the editor keeps its stored layouts in.
    private static File layoutsDir() {
        // This is the `editor_layouts` directory beside the assets directory.
        return new File(LDLib2.getAssetsDir().getParentFile(), "editor_layouts");
    }

    /**
     * The map is static and spans runs. When it is empty, no copy is held.
     */
    private static final Map<String, byte[]> savedLayouts = new HashMap<>();

    /// Keeps a copy of every stored editor layout, so that the run can put them back
    /// when it ends.
    private static void keepLayouts() {
        // Only the first copy is kept until a restore, so opening the editor twice cannot
        // overwrite the user's layouts with ones from this run.
        if (!savedLayouts.isEmpty()) return;
        var files = layoutsDir().listFiles(File::isFile);
        // `listFiles` gives null when the directory is missing or unreadable. In that case nothing
        // is kept, and a later restore deletes every file the run left there.
        if (files == null) return;
        for (var file : files) {
            try {
                savedLayouts.put(file.getName(), Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                // Failing here stops the scenario before the editor opens, so no layout has been
                // touched yet. Every listed file is marked as kept, so the restore deletes none.
                for (var other : files) savedLayouts.putIfAbsent(other.getName(), null);
                throw new IllegalStateException("could not keep " + file + " aside", e);
            }
        }
    }

    /// Deletes the layouts the run added and writes the kept ones back. A file that
    /// cannot be deleted now is removed when the JVM ends.
    private static void restoreLayouts() {
        var dir = layoutsDir();
        var files = dir.listFiles(File::isFile);
        if (files != null) for (var file : files) {
            // Only files absent from the copy are deleted. Every kept file that was read is
            // overwritten below.
            if (!savedLayouts.containsKey(file.getName()) && !file.delete()) file.deleteOnExit();
        }
        for (var entry : savedLayouts.entrySet()) {
            if (entry.getValue() == null) continue;
            try {
                Files.write(new File(dir, entry.getKey()).toPath(), entry.getValue());
            } catch (IOException e) {
                // One file that fails is logged, and the others are still written back.
                LDLib2.LOGGER.error("Could not put the editor layout {} back", entry.getKey(), e);
            }
        }
        // Clearing lets the next run take a fresh copy.
        savedLayouts.clear();
    }

    static FXEditor editor(TestContext ctx) {
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    static FXTimelineView view(TestContext ctx) {
        return editor(ctx).timelineView;
    }

    static SectionStrip strip(TestContext ctx) {
        return view(ctx).sectionStrip();
    }

    static FXRuntime runtime(TestContext ctx) {
        var runtime = editor(ctx).runtime;
        ctx.require("a project is open", runtime != null);
        return runtime;
    }

    /// The timeline section of this project that is named `name`.
    static TimelineSection section(TestContext ctx, String name) {
        // When two sections share a name, the first one is used.
        var section = runtime(ctx).fxData.timeline().sections().stream()
                .filter(s -> s.name().equals(name))
                .findFirst().orElse(null);
        ctx.require("a section " + name, section != null);
        return section;
    }

    static boolean isIn(TestContext ctx, String section) {
        // When there is no current section, this gives false.
        return section.equals(runtime(ctx).sections().current());
    }

    static UIElement band(TestContext ctx, String name) {
        var band = strip(ctx).band(name);
        ctx.require("a band for " + name, band != null);
        return band;
    }

    /// The edge handle of a section band, its first child.
    static UIElement edge(TestContext ctx, String name) {
        return (UIElement) band(ctx, name).getChildren().getFirst();
    }

    /// The pointer position, as window coordinates, that drops a band's edge at
    /// `tick`, keeping the offset between the handle's centre and the band's left.
    static float[] edgeDrop(TestContext ctx, String name, double tick) {
        var edge = edge(ctx, name);
        // `grab` is the distance from the band's left edge to the handle's centre. For a band at
        // 200 and a handle at 196 that is 10 wide, `grab` is 1, so tick x 300 gives a drop at
        // 300.5.
        var grab = edge.getPositionX() + edge.getSizeWidth() / 2 - band(ctx, name).getPositionX();
        return new float[] {x(ctx, tick) + grab - 0.5f, stripY(ctx)};
    }

    static UIElement byId(TestContext ctx, String id) {
        return ctx.query().withId(id).one().as(UIElement.class);
    }

    /// A node of the open menu, found by what it says.
    static UIElement menuEntry(TestContext ctx, String label) {
        var found = ctx.query()
                .where(e -> (e.hasClass("__menu_leaf-node__") || e.hasClass("__menu_branch-node__"))
                        && e.selfAndAllChildren().anyMatch(c -> c instanceof TextElement text
                        && text.getText().getString().equals(label)))
                .list();
        ctx.require("a menu entry \"" + label + "\"", !found.isEmpty());
        // When several nodes match the label, the last one in query order is taken.
        return found.getLast().as(UIElement.class);
    }

    /// Whether a menu is open, told by its leaf nodes.
    static boolean menuOpen(TestContext ctx) {
        return !ctx.query().withClass("__menu_leaf-node__").list().isEmpty();
    }

    /// The clip on the timeline whose label is `objectName`.
    static UIElement clip(TestContext ctx, String objectName) {
        var found = ctx.query().withId("timeline.clip")
                .where(e -> e.selfAndAllChildren().anyMatch(c -> c instanceof TextElement text
                        && text.getText().getString().equals(objectName)))
                .list();
        ctx.require("a clip for " + objectName, !found.isEmpty());
        return found.getFirst().as(UIElement.class);
    }

    /// The row of an object in the hierarchy view.
    static UIElement hierarchyRow(TestContext ctx, String name) {
        var hierarchy = editor(ctx).hierarchyView;
        var found = hierarchy.selfAndAllChildren()
                .filter(c -> c instanceof TextElement text
                        && text.getText().getString().equals(name))
                .toList();
        ctx.require("a hierarchy row for " + name, !found.isEmpty());
        // This gives the label's text element itself, not a row container around it.
        return found.getFirst();
    }

    /// The text field of the last open dialog, after asserting that a dialog is open.
    static TextField dialogField(TestContext ctx) {
        var dialogs = ctx.query().type(Dialog.class).list();
        ctx.require("a dialog is open", !dialogs.isEmpty());
        // Only the last dialog is searched, and the first text field inside it is used.
        var field = dialogs.getLast().as(Dialog.class).selfAndAllChildren()
                .filter(e -> e instanceof TextField)
                .map(e -> (TextField) e)
                .findFirst()
                .orElse(null);
        ctx.require("with a text field", field != null);
        return field;
    }

    /// A timeline tick's x as a window coordinate.
    static float x(TestContext ctx, double tick) {
        return view(ctx).originX() + view(ctx).tickToLocalX(tick);
    }

    /// The vertical middle of the section strip.
    static float stripY(TestContext ctx) {
        var strip = strip(ctx).strip;
        return strip.getPositionY() + strip.getSizeHeight() / 2;
    }

    /// The vertical middle of the tick ruler.
    static float rulerY(TestContext ctx) {
        var ruler = byId(ctx, "timeline.ruler");
        return ruler.getPositionY() + ruler.getSizeHeight() / 2;
    }

    /// The timeline between two ticks, from above the ruler down over `lanes` pixels
    /// of tracks, as window-absolute `x, y, width, height`.
    static float[] timelineRect(TestContext ctx, double fromTick, double toTick, float lanes) {
        var ruler = byId(ctx, "timeline.ruler");
        var left = x(ctx, fromTick);
        // The box starts 18 pixels above the ruler and spans the ruler plus 15 more pixels before
        // the lanes. For a ruler at y 100 that is 20 high with 60 lanes, this gives top 82 and
        // height 113.
        var top = ruler.getPositionY() - 18;
        return new float[] {
                left,
                top,
                x(ctx, toTick) - left,
                18 + ruler.getSizeHeight() + 15 + lanes,
        };
    }

    /// The inspector's top `height` pixels, as window-absolute `x, y, width, height`.
    static float[] inspectorRows(TestContext ctx, float height) {
        var inspector = editor(ctx).inspectorView;
        return new float[] {inspector.getPositionX(), inspector.getPositionY(),
                inspector.getSizeWidth(), height};
    }

    /// The open menu, as one window-absolute box over all of its nodes, branches
    /// included.
    static float[] menuRect(TestContext ctx) {
        // With no menu nodes, `minX` stays above `maxX`, and the require below fails.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (var ref : ctx.query()
                .where(node -> node.hasClass("__menu_leaf-node__") || node.hasClass("__menu_branch-node__"))
                .list()) {
            var e = ref.as(UIElement.class);
            minX = Math.min(minX, e.getPositionX());
            minY = Math.min(minY, e.getPositionY());
            maxX = Math.max(maxX, e.getPositionX() + e.getSizeWidth());
            maxY = Math.max(maxY, e.getPositionY() + e.getSizeHeight());
        }
        ctx.require("a menu is open", minX <= maxX);
        // Leave room to the right of the menu as well as a margin around it.
        float w = maxX - minX;
        // For a menu 100 wide at x 50, the box starts at 30 and is 260 wide.
        return new float[] {minX - 20, minY - 20, w * 2.2f + 40, maxY - minY + 40};
    }

    /// The open dialog, as one window-absolute box around its text field and its
    /// confirm button.
    static float[] dialogRect(TestContext ctx) {
        var field = dialogField(ctx);
        var confirm = confirmButton(ctx);
        float left = Math.min(field.getPositionX(), confirm.getPositionX());
        // The top includes 16 pixels above the field.
        float top = field.getPositionY() - 16;
        float right = Math.max(field.getPositionX() + field.getSizeWidth(),
                confirm.getPositionX() + confirm.getSizeWidth());
        float bottom = confirm.getPositionY() + confirm.getSizeHeight();
        float w = right - left;
        float h = bottom - top;
        // Pull the crop well past the dialog to leave the world around it in the shot.
        return new float[] {left - w * 0.5f, top - h * 0.5f, w * 2, h * 2};
    }

    static ScenarioBuilder holdAtTheEnd(ScenarioBuilder s) {
        // This clicks the wrap-mode toggle once, so the label assumes looping is on beforehand.
        return s.click("the loop toggle, off", ctx -> byId(ctx, "timeline.wrapMode"), 0)
                .frames(2);
    }

    /// The confirm button of an open dialog.
    static UIElement confirmButton(TestContext ctx) {
        return ctx.query().withClass("__confirm-button__").one().as(UIElement.class);
    }

    /// The particle manager's current time in ticks.
    static long time(TestContext ctx) {
        return editor(ctx).sceneView.particleManager.getTime();
    }

    static ScenarioBuilder say(ScenarioBuilder s, String en, String zh) {
        // The plain caption carries the English text, and the "zh" caption carries the Chinese
        // one.
        return s.caption(en).caption("zh", zh);
    }
}
