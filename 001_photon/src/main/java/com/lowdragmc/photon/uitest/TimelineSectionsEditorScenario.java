/*
 * Drives the Photon FX editor through a scripted UI scenario. It opens the editor in a ModularUI
 * screen, loads a small project built in code, and checks the timeline's section strip, its
 * editing commands, undo and redo, its menus and the preview's playback. The builder chain in
 * define runs in order, and each step relies on state left by earlier ones: every drag is undone
 * so Vanish is back at 60 before the next one, and the reload puts the sections back before the
 * preview runs. The finders at the bottom look up the editor, view, strip, runtime and bands
 * through the context's query on every call, so they keep working after a reload. Ticks become
 * screen x through the view's origin and tickToLocalX, and the strip row's vertical middle gives
 * the y for every pointer event.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ElementRef;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.fx.FXData;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.Clip;
import com.lowdragmc.photon.client.fx.timeline.Timeline;
import com.lowdragmc.photon.client.fx.timeline.TimelineSection;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.view.FXTimelineView;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;
import com.lowdragmc.photon.gui.editor.view.timeline.SectionStrip;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * UI scenario for the timeline's sections in the real {@link FXEditor}: the section bands, selecting
 * and inspecting them, dragging their edges, undo and redo, the band and ruler menus, adding,
 * renaming and deleting sections, and the preview's section playback (looping, Advance, Release,
 * following sections and the end mode).
 *
 * <p>A project loaded without sections is also exercised: no row, no section controls, and the
 * ruler's menu quick-creates start / loop / end sections.
 */
@LDLRegisterClient(name = "timeline_sections_editor", group = "photon", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class TimelineSectionsEditorScenario implements UIScenario {

    /**
     * Mouse button indices passed to click, drag and the raw input calls; 0 and 1 match GLFW's
     * left and right button numbers.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    /**
     * Registers the whole run on the builder: one long ordered chain of steps, then a teardown
     * that closes whatever project load left open.
     */
    @Override
    public void define(ScenarioBuilder builder) {
        // Esc and the inventory key are set not to close the UI, so the screen stays up for the
        // whole run. The waitUntil below holds back every later step until an FXEditor is in the
        // element tree, because every helper finds the editor by query.
        builder.openModularUI("photon editor",
                        ctx -> new ModularUI(UI.of(EditorWindow.open(FXEditor.WINDOW_ID, FXEditor::new).setId("fx_editor")))
                                .shouldCloseOnEsc(false)
                                .shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out",
                        ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())

                // ---- A timeline with sections, an entry, a forever loop, a one-shot release ----
                .step("load Appear [0,20), Idle [20,60) forever, Vanish [60,90) released at once",
                        ctx -> load(ctx, true))
                .frames(5)
                .step("pause at 5", ctx -> seek(ctx, 5))
                .frames(5)
                .step("a band per section, the release one marked", ctx -> {
                    // The strip and its header must both be displayed while sections exist; the
                    // no-sections part near the end checks the opposite.
                    var strip = strip(ctx);
                    ctx.check("the strip shows", strip.strip.isDisplayed() && strip.header.isDisplayed(),
                            "shown", "hidden");
                    // Bands are counted by their style class. The query runs a second time so the
                    // failure message reports the live count.
                    ctx.check("three bands", ctx.query().withClass("__timeline_section__").list().size() == 3,
                            3, ctx.query().withClass("__timeline_section__").list().size());
                    // load names Vanish as the timeline's release section, so its band is the only
                    // one expected to carry the release class.
                    ctx.check("Vanish is the release band", band(ctx, "Vanish").hasClass("__release__"),
                            "release", "not");
                    ctx.check("Idle is not", !band(ctx, "Idle").hasClass("__release__"), "not", "release");
                })
                .step("bands line up with the ticks", ctx -> {
                    var idle = band(ctx, "Idle");
                    // Band x is compared with the screen x of tick 20. The one-pixel tolerance
                    // absorbs float rounding in the layout.
                    ctx.check("Idle starts at tick 20", Math.abs(idle.getPositionX() - x(ctx, 20)) <= 1f,
                            x(ctx, 20), idle.getPositionX());
                    // Scale is pixels per tick: Idle covers [20,60), which is 40 ticks, so at a
                    // scale of 2 the band should be 80 px wide.
                    var width = 40 * view(ctx).scale();
                    ctx.check("and spans 40 ticks", Math.abs(idle.getSizeWidth() - width) <= 1f,
                            width, idle.getSizeWidth());
                })
                .step("timeline", ctx -> ctx.screenshotElement("strip", ctx.query().type(FXTimelineView.class).one()))

                // ---- Click a band to select and inspect it ----
                .click("the Idle band", ctx -> band(ctx, "Idle"), LEFT)
                .frames(3)
                .step("clicking a band selects it and inspects it", ctx -> {
                    // selected() returns the section model itself, or null when nothing is
                    // selected, so the message guards the name lookup.
                    var selected = strip(ctx).selected();
                    ctx.check("Idle selected", selected != null && "Idle".equals(selected.name()),
                            "Idle", selected == null ? null : selected.name());
                    ctx.check("its band shows it", band(ctx, "Idle").hasClass("__selected__"),
                            "selected", "not");
                    // The inspector is detected only by the text "Release Section" appearing
                    // somewhere in the UI.
                    ctx.check("the inspector edits the section",
                            !ctx.query().withTextContaining("Release Section").list().isEmpty(),
                            "shown", "missing");
                })
                .step("inspector", ctx -> ctx.screenshot("inspector"))

                // ---- A click on a CLIP gives the selection to the clip instead ----
                .step("select a clip", ctx -> {
                    // Picks the first clip of the first track. After load that is the States
                    // control track's Appear clip at [0,20).
                    var track = timeline(ctx).tracks().getFirst();
                    view(ctx).selectClip(track, track.clips().getFirst());
                })
                .frames(2)
                .step("a clip takes the selection over", ctx -> {
                    // Section and clip selection exclude each other: selecting a clip must clear
                    // the strip's selection and the band's selected class.
                    ctx.check("no section selected", strip(ctx).selected() == null,
                            null, strip(ctx).selected());
                    ctx.check("the band shows it", !band(ctx, "Idle").hasClass("__selected__"),
                            "not", "selected");
                })
                .click("the Idle band again", ctx -> band(ctx, "Idle"), LEFT)
                .frames(2)
                .step("and a section takes it back", ctx ->
                        ctx.check("no clip selected", view(ctx).selectedClip() == null,
                                null, view(ctx).selectedClip()))

                // ---- A DRAG MOVES A SECTION, and the band follows ----
                .drag("Vanish's left edge", ctx -> edge(ctx, "Vanish"), ctx -> new float[]{dropX(ctx, "Vanish", 70), y(ctx)})
                .frames(3)
                .step("dragging the left edge moves the start, to a whole tick", ctx ->
                        ctx.check("Vanish starts at 70", section(ctx, "Vanish").start() == 70.0, 70.0,
                                section(ctx, "Vanish").start()))
                .step("and the band follows", ctx ->
                        ctx.check("at tick 70", Math.abs(band(ctx, "Vanish").getPositionX() - x(ctx, 70)) <= 1f,
                                x(ctx, 70), band(ctx, "Vanish").getPositionX()))
                .step("undo", ctx -> editor(ctx).historyView.undo())
                .frames(2)
                .step("undone", ctx -> ctx.check("back at 60", section(ctx, "Vanish").start() == 60.0,
                        60.0, section(ctx, "Vanish").start()))

                // ---- redo puts it back, and a SECOND undo is safe ----
                .step("redo", ctx -> editor(ctx).historyView.redo())
                .frames(2)
                .step("redone", ctx -> ctx.check("at 70 again", section(ctx, "Vanish").start() == 70.0,
                        70.0, section(ctx, "Vanish").start()))
                .step("undo again", ctx -> editor(ctx).historyView.undo())
                .frames(2)

                // ---- A SLOW drag follows EVERY tick: the edge must never snap back ----
                // The press is real: down, move, move, move, up.
                .step("press Vanish's edge", ctx -> {
                    // The edge handle is the band's first child (see edge). The press lands on its
                    // horizontal centre, at the strip's middle.
                    var edge = edge(ctx, "Vanish");
                    ctx.input().mouseDown(edge.getPositionX() + edge.getSizeWidth() / 2f, y(ctx), LEFT);
                })
                .step("drag it to 66", ctx -> ctx.input().dragTo(dropX(ctx, "Vanish", 66), y(ctx), LEFT))
                .frames(2)
                .step("then a tick at a time: 67", ctx -> ctx.input().dragTo(dropX(ctx, "Vanish", 67), y(ctx), LEFT))
                .frames(2)
                .step("68", ctx -> ctx.input().dragTo(dropX(ctx, "Vanish", 68), y(ctx), LEFT))
                .frames(2)
                .step("a slow drag follows every tick: the edge never snaps back to where it just was", ctx ->
                        ctx.check("at 68", section(ctx, "Vanish").start() == 68.0, 68.0,
                                section(ctx, "Vanish").start()))
                .step("let go", ctx -> ctx.input().mouseUp(dropX(ctx, "Vanish", 68), y(ctx), LEFT))
                .frames(2)
                .step("undo the slow drag", ctx -> editor(ctx).historyView.undo())
                .frames(2)
                .step("back again", ctx -> ctx.check("at 60", section(ctx, "Vanish").start() == 60.0,
                        60.0, section(ctx, "Vanish").start()))

                // ---- A drag stops at its NEIGHBOUR: the order is untouchable ----
                .drag("Idle's edge past Vanish's", ctx -> edge(ctx, "Idle"), ctx -> new float[]{x(ctx, 75), y(ctx)})
                .frames(3)
                .step("a drag stops short of the next section", ctx ->
                        ctx.check("Idle stops at 59", section(ctx, "Idle").start() == 59.0, 59.0,
                                section(ctx, "Idle").start()))
                .step("undo the clamped drag", ctx -> editor(ctx).historyView.undo())
                .frames(2)
                .step("the order is intact", ctx -> ctx.check("Idle at 20", section(ctx, "Idle").start() == 20.0,
                        20.0, section(ctx, "Idle").start()))

                // ---- The band's menu copies the command that jumps to it ----
                .click("the Idle band's menu", ctx -> band(ctx, "Idle"), RIGHT)
                .frames(3)
                .step("menu", ctx -> ctx.screenshot("menu"))
                .click("Copy command", ctx -> menuEntry(ctx, "Copy command"), LEFT)
                .frames(2)
                .step("copies the command that jumps there", ctx -> {
                    // Reads the system clipboard through Minecraft's keyboard handler. The
                    // expected command quotes the section name exactly.
                    var clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
                    var expected = "/photon fx section entity @s jump \"Idle\"";
                    ctx.check("clipboard", expected.equals(clipboard), expected, clipboard);
                })

                // ---- A "then": Vanish ends, jumping back to Appear ----
                .click("the Vanish band's menu", ctx -> band(ctx, "Vanish"), RIGHT)
                .frames(3)
                .hover("Then", ctx -> menuEntry(ctx, "Then"))
                .frames(3)
                .click("→ Appear", ctx -> menuEntry(ctx, "→ Appear"), LEFT)
                .frames(2)
                .step("Then ▸ a section makes it jump there", ctx -> {
                    // The menu path is Then, then the entry for the target section. The choice
                    // should set Vanish's then to GOTO and its target to Appear.
                    var vanish = section(ctx, "Vanish");
                    ctx.check("goto Appear", vanish.then() == TimelineSection.Then.GOTO && "Appear".equals(vanish.target()),
                            "GOTO Appear", vanish.then() + " " + vanish.target());
                })

                // ---- Zoom follows the WHEEL over the strip ----
                .step("zoom out over the strip", ctx -> {
                    // Keeps the scale from before the zoom under "scale" for the comparison after
                    // it. Each scroll of -1 at tick 40 is one wheel step out.
                    ctx.put("scale", view(ctx).scale());
                    // six wheel-outs over the strip
                    for (int i = 0; i < 6; i++) ctx.input().scroll(x(ctx, 40), y(ctx), -1);
                })
                .frames(3)
                .step("the wheel over the strip zooms, and the bands follow", ctx -> {
                    // After zooming, Idle's band must still start at tick 20 and be 40 ticks wide
                    // at the new scale. This re-derives both figures from the live scale.
                    var scale = view(ctx).scale();
                    ctx.check("zoomed out", scale < (float) ctx.get("scale"), "< " + ctx.get("scale"), scale);
                    var idle = band(ctx, "Idle");
                    ctx.check("Idle still starts at tick 20", Math.abs(idle.getPositionX() - x(ctx, 20)) <= 1f,
                            x(ctx, 20), idle.getPositionX());
                    ctx.check("and spans 40 ticks", Math.abs(idle.getSizeWidth() - 40 * scale) <= 1f,
                            40 * scale, idle.getSizeWidth());
                })

                // ---- Double click to add a section ----
                .step("double-click at 110, after the content", ctx -> doubleClick(ctx, x(ctx, 110)))
                .frames(3)
                .step("double-clicking empty space adds a section there", ctx -> {
                    // Tick 110 lies past the last clip, which ends at 90 (60 plus 30), so the
                    // double-click hits empty space. The new section is found by its exact start,
                    // so the click has to land on a whole tick.
                    var added = timeline(ctx).sections().stream()
                            .filter(s -> s.start() == 110.0).findFirst().orElse(null);
                    ctx.check("one at 110", added != null, "added", "none");
                    // Compares by identity: the strip must select the very section that was added.
                    ctx.check("selected", added != null && added == strip(ctx).selected(),
                            "selected", strip(ctx).selected());
                })
                .step("undo the add", ctx -> editor(ctx).historyView.undo())
                .frames(2)
                .step("gone", ctx -> ctx.check("three sections", timeline(ctx).sections().size() == 3,
                        3, timeline(ctx).sections().size()))

                // ---- Renaming moves what refers to the name ----
                .step("double-click the Vanish band", ctx -> doubleClick(ctx, center(band(ctx, "Vanish"))))
                .frames(3)
                .step("type a new name", ctx -> {
                    // Double-clicking a band should open a rename dialog. The text field is
                    // searched for in the last dialog the query lists.
                    var dialogs = ctx.query().type(Dialog.class).list();
                    ctx.require("a rename dialog opens", !dialogs.isEmpty());
                    var field = dialogs.getLast().as(Dialog.class).selfAndAllChildren()
                            .filter(e -> e instanceof TextField).map(e -> (TextField) e)
                            .findFirst().orElse(null);
                    // The field must start out holding the current name. require stops the step
                    // before setText can run on a null field.
                    ctx.require("with the name in it", field != null && "Vanish".equals(field.getText()));
                    field.setText("Fade", true);
                })
                .click("confirm", ctx -> ctx.query().withClass("__confirm-button__").one().as(UIElement.class), LEFT)
                .frames(3)
                .step("renaming keeps what refers to the name", ctx -> {
                    // After the rename, the section named Fade must exist, and the timeline's
                    // release section name must have followed it from Vanish to Fade.
                    var timeline = timeline(ctx);
                    ctx.check("renamed", timeline.sections().stream().anyMatch(s -> "Fade".equals(s.name())),
                            "Fade", timeline.sections().stream().map(TimelineSection::name).toList());
                    ctx.check("still the release section", "Fade".equals(timeline.releaseSection()),
                            "Fade", timeline.releaseSection());
                })

                // ---- The Delete key removes the selected section ----
                .click("the Fade band", ctx -> band(ctx, "Fade"), LEFT)
                .frames(2)
                .step("focus the timeline", ctx -> ctx.requireUI().requestFocus(view(ctx)))
                .key(261) // GLFW_KEY_DELETE
                .frames(3)
                .step("Delete removes the selected section, and what referred to it", ctx -> {
                    // Deleting the release section also clears the timeline's releaseSection, so
                    // it reads null, and two of the three sections remain.
                    var timeline = timeline(ctx);
                    ctx.check("two sections left", timeline.sections().size() == 2, 2, timeline.sections().size());
                    ctx.check("no release section", timeline.releaseSection() == null, null, timeline.releaseSection());
                })
                .step("undo the delete and the rename", ctx -> {
                    // Undo runs most recent first: the first call brings the deleted section back,
                    // the second reverts Fade to Vanish.
                    editor(ctx).historyView.undo();
                    editor(ctx).historyView.undo();
                })
                .frames(2)
                .step("all back", ctx -> {
                    // Both the name and the release reference must be restored by the two undos.
                    var timeline = timeline(ctx);
                    ctx.check("Vanish again", timeline.sections().stream().anyMatch(s -> "Vanish".equals(s.name())),
                            "Vanish", timeline.sections().stream().map(TimelineSection::name).toList());
                    ctx.check("the release section again", "Vanish".equals(timeline.releaseSection()),
                            "Vanish", timeline.releaseSection());
                })
                // Reload, so the preview runs on the original sections
                .step("reload, unchanged", ctx -> load(ctx, true))
                .frames(5)

                // ---- Preview: the playhead stays on the timeline's clock while a section loops ----
                .step("rewind and play", ctx -> {
                    // stop rewinds the preview and togglePlay starts it from the beginning.
                    view(ctx).stop();
                    view(ctx).togglePlay();
                })
                .timeoutMs(20000)
                .waitUntil("Idle has looped once", ctx -> runtime(ctx).sections().pass() >= 1)
                .frames(3)
                .step("while it loops the playhead stays on the timeline's time", ctx -> {
                    // pmTime is the particle manager's tick, used as the playhead. While Idle
                    // loops it must stay in [20,60) and agree with the timeline player's local
                    // time to within one tick.
                    var time = pmTime(ctx);
                    ctx.check("in Idle", "Idle".equals(runtime(ctx).sections().current()), "Idle", runtime(ctx).sections().current());
                    ctx.check("the playhead inside Idle", time >= 20 && time < 60, "[20, 60)", time);
                    var local = runtime(ctx).timelinePlayer.localTime();
                    ctx.check("and on the timeline's clock", Math.abs(local - time) <= 1.0,
                            local, time);
                    ctx.check("its band shows it", band(ctx, "Idle").hasClass("__current__"), "current", "not");
                })
                .step("timeline", ctx -> ctx.screenshotElement("preview_loop", ctx.query().type(FXTimelineView.class).one()))
                // ---- Advance moves on at the end of the pass ----
                .click("Advance", ctx -> byId(ctx, "timeline.advance"), LEFT)
                .timeoutMs(20000)
                .waitUntil("Vanish plays", ctx -> "Vanish".equals(runtime(ctx).sections().current()))
                .step("Advance moved on at the end of the pass",
                        ctx -> ctx.check("the playhead in Vanish", pmTime(ctx) >= 60, ">= 60", pmTime(ctx)))
                // ---- Then ends, and the project starts over ----
                .timeoutMs(20000)
                .waitUntil("it ends and the preview starts over", ctx ->
                        pmTime(ctx) < 15 && "Appear".equals(runtime(ctx).sections().current()))
                .timeoutMs(20000)
                .waitUntil("Idle again", ctx -> "Idle".equals(runtime(ctx).sections().current()) && pmTime(ctx) >= 25)

                // ---- Release: from anywhere, the release section, and the playhead with it ----
                .click("Release", ctx -> byId(ctx, "timeline.release"), LEFT)
                .ticks(3)
                .step("Release plays the release section at once", ctx -> {
                    // Three ticks after Release, the runtime reports releasing and plays Vanish,
                    // and the playhead has jumped to 60 or later.
                    ctx.check("releasing", runtime(ctx).isReleasing(), "releasing", "not");
                    ctx.check("in Vanish", "Vanish".equals(runtime(ctx).sections().current()), "Vanish", runtime(ctx).sections().current());
                    // the playhead moves to the release section too
                    ctx.check("the playhead too", pmTime(ctx) >= 60, ">= 60", pmTime(ctx));
                })
                // ---- The preview starts over when the timeline ends ----
                .timeoutMs(20000)
                .waitUntil("the preview starts over", ctx ->
                        pmTime(ctx) < 15 && !runtime(ctx).isReleasing())
                // A seek while playing replays the timeline in time order, the forever section once.
                .step("a seek to 70 while playing replays in time order: the forever Idle once", ctx -> {
                    // simulateTo(70) is called while playing. Replaying in time order passes the
                    // forever Idle once, then enters Vanish, so the clock should read between 69
                    // and 70.
                    editor(ctx).sceneView.simulateTo(70);
                    ctx.check("in Vanish", "Vanish".equals(runtime(ctx).sections().current()),
                            "Vanish", runtime(ctx).sections().current());
                    var local = runtime(ctx).timelinePlayer.localTime();
                    ctx.check("the clock at 70", local >= 69 && local <= 70,
                            "69..70", local);
                })

                // ---- Without following sections, the forever section plays once ----
                .click("the follow toggle, off", ctx -> byId(ctx, "timeline.followSections"), LEFT)
                .step("rewind and play", ctx -> {
                    view(ctx).stop();
                    view(ctx).togglePlay();
                })
                .timeoutMs(20000)
                .waitUntil("the playhead passes 62", ctx -> pmTime(ctx) >= 62)
                .step("not following, the forever section played once", ctx -> {
                    // With following off, playback runs through Idle once and reaches Vanish past
                    // tick 62 instead of looping.
                    ctx.check("follow off", !view(ctx).isFollowingSections(), "off", "on");
                    ctx.check("in Vanish", "Vanish".equals(runtime(ctx).sections().current()), "Vanish", runtime(ctx).sections().current());
                })
                .click("the follow toggle, on", ctx -> byId(ctx, "timeline.followSections"), LEFT)
                // Appear becomes an "end" section, so the timeline ends after it.
                .step("Appear ends the timeline; stop at the timeline's end", ctx -> {
                    // Sets Appear's then to END directly on the model, then stops the preview so
                    // the next play starts from the beginning.
                    section(ctx, "Appear").then(TimelineSection.Then.END);
                    view(ctx).stop();
                })
                .click("the end-mode toggle", ctx -> byId(ctx, "timeline.endMode"), LEFT)
                .step("play, watching the playhead", ctx -> {
                    // The types matter: max and last are stored as long and restarts as int,
                    // matching the casts in the wait below.
                    ctx.put("max", 0L);
                    ctx.put("restarts", 0);
                    ctx.put("last", pmTime(ctx));
                    view(ctx).togglePlay();
                })
                // track the furthest playhead and count the restarts
                .timeoutMs(20000)
                .waitUntil("the preview starts over twice", ctx -> {
                    // On each poll the furthest time is raised and any drop in time counts as a
                    // restart. For example, a reading of 24 followed by 2 adds one, and two
                    // restarts end the wait.
                    var t = pmTime(ctx);
                    if (t > (long) ctx.get("max")) ctx.put("max", t);
                    if (t < (long) ctx.get("last")) ctx.put("restarts", (int) ctx.get("restarts") + 1);
                    ctx.put("last", t);
                    // The wait ends only after two restarts, so max covers at least one full run
                    // from start to restart.
                    return (int) ctx.get("restarts") >= 2;
                })
                .step("an \"end\" section ends the timeline there", ctx ->
                        ctx.check("never past Appear", (long) ctx.get("max") <= 25, "<= 25", ctx.get("max")))
                .click("the end-mode toggle, back", ctx -> byId(ctx, "timeline.endMode"), LEFT)

                // ---- A project with NO sections: no row, and the ruler menu carries the way back ----
                .step("load the same without sections", ctx -> load(ctx, false))
                .frames(5)
                .step("pause at 5", ctx -> seek(ctx, 5))
                .frames(3)
                .step("no sections, no row", ctx -> {
                    // Without sections, both the strip row and the section control buttons must be
                    // hidden.
                    ctx.check("the strip hides", !strip(ctx).strip.isDisplayed(), "hidden", "shown");
                    ctx.check("so do the section buttons", !byId(ctx, "timeline.sectionControls").isDisplayed(),
                            "hidden", "shown");
                })
                .click("the ruler's menu", ctx -> byId(ctx, "timeline.ruler"), RIGHT)
                .frames(3)
                .click("Quick create", ctx -> menuEntry(ctx, "Quick create: start / loop / end"), LEFT)
                .frames(3)
                .step("quick create makes start / loop / end, the end the release", ctx -> {
                    // Quick create should add three sections starting at 0, 30 and 60. The size
                    // check comes first in every condition so the get calls never run on a shorter
                    // list.
                    var timeline = timeline(ctx);
                    var sections = timeline.sections();
                    ctx.check("three", sections.size() == 3, 3, sections.size());
                    ctx.check("Start, Loop, End at 0, 30, 60", sections.size() == 3
                                    && sections.get(0).start() == 0 && sections.get(1).start() == 30
                                    && sections.get(2).start() == 60,
                            "0, 30, 60", sections.stream().map(TimelineSection::start).toList());
                    // A repeat of 0 means forever, the same value load uses for Idle.
                    ctx.check("the loop forever", sections.size() == 3 && sections.get(1).repeat() == 0,
                            "forever", sections.size() == 3 ? sections.get(1).repeat() : null);
                    // End should be the release section with releaseNow set, like Vanish in the
                    // loaded project.
                    ctx.check("End released at once", "End".equals(timeline.releaseSection()) && timeline.releaseNow(),
                            "End, at once", timeline.releaseSection() + ", " + timeline.releaseNow());
                    ctx.check("the strip shows", strip(ctx).strip.isDisplayed(), "shown", "hidden");
                })
                .frames(3)
                .step("timeline", ctx -> ctx.screenshotElement("quick_create", ctx.query().type(FXTimelineView.class).one()))
                .step("undo", ctx -> editor(ctx).historyView.undo())
                .frames(2)
                .step("undone", ctx -> ctx.check("no sections", timeline(ctx).sections().isEmpty(),
                        0, timeline(ctx).sections().size()));

        // The editor is read from the context. It is null if load never ran, and then nothing is
        // closed.
        builder.teardown("close the project", ctx -> {
            // Cast from the context's untyped store, where load put it.
            var editor = (FXEditor) ctx.get("editor");
            if (editor != null) {
                // stop the preview before the project is closed
                editor.sceneView.particleManager.pause();
                // The preview is paused on the line above before the project is closed, matching
                // the order load uses.
                editor.closeCurrentProject(false, null);
            }
        });
    }

    // Loads three states on one control track (Appear, Idle, Vanish), and optionally the sections:
    // Appear, Idle looping forever, and Vanish as the release section, released at once
    private static void load(TestContext ctx, boolean sections) {
        // Each state is an emitter placed on a control track. Clip arguments are start then
        // length: Appear is [0,20), Idle is [20,60), and Vanish is [60,90).
        var appear = emitter("appear");
        var idle = emitter("idle");
        var vanish = emitter("vanish");
        var control = PhotonTrackTypes.CONTROL.create();
        control.displayName("States");
        control.clips().add(new Clip(0, 20, 1).targetId(appear.id()));
        // Only Idle's clip is given the DRAIN exit mode.
        control.clips().add(new Clip(20, 40, 1).targetId(idle.id()).exitMode(Clip.ExitMode.DRAIN));
        control.clips().add(new Clip(60, 30, 1).targetId(vanish.id()));
        // The project's FX data receives the three emitters as objects and the control track on
        // its timeline.
        var project = new FXProject();
        var data = project.getFx().getFxData();
        data.objects().addAll(List.of(appear, idle, vanish));
        data.timeline().tracks().add(control);
        if (sections) {
            // Sections are given only by their start ticks: Appear at 0, Idle at 20 and Vanish at
            // 60. This matches the bands' spans checked later, where Idle runs from 20 to 60.
            data.timeline().sections().add(new TimelineSection("Appear", 0));
            // repeat(0) makes Idle loop forever.
            data.timeline().sections().add(new TimelineSection("Idle", 20).repeat(0));
            data.timeline().sections().add(new TimelineSection("Vanish", 60));
            // Vanish becomes the release section, with releaseNow set so a release jumps into it
            // at once.
            data.timeline().releaseSection("Vanish").releaseNow(true);
        }
        // The same editor instance is reused. Its preview is paused and its current project closed
        // before the new one is loaded.
        var editor = editor(ctx);
        editor.sceneView.particleManager.pause();
        editor.closeCurrentProject(false, null);
        editor.loadProject(project, null);
        // Stored for the teardown, which cannot rely on a live query once the UI may be going
        // down.
        ctx.put("editor", editor);
    }

    /**
     * Every emitter loops with a duration of 40, a constant start lifetime of 20 and a constant
     * emission rate of 1, so each state has something to show in the preview.
     */
    private static ParticleEmitter emitter(String name) {
        var emitter = new ParticleEmitter();
        emitter.setName(name);
        emitter.config.setLooping(true);
        emitter.config.setDuration(40);
        emitter.config.setStartLifetime(NumberFunction.constant(20));
        emitter.config.emission.setEmissionRate(NumberFunction.constant(1));
        return emitter;
    }

    // ---- Finders & helpers ----

    private static FXEditor editor(TestContext ctx) {
        // one() expects exactly one FXEditor in the UI.
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    private static FXTimelineView view(TestContext ctx) {
        // The editor's timeline view, which owns the scale, the origin, tick conversion and
        // playback controls.
        return editor(ctx).timelineView;
    }

    private static SectionStrip strip(TestContext ctx) {
        // The section strip inside the timeline view, which holds the bands and the current
        // selection.
        return view(ctx).sectionStrip();
    }

    private static FXRuntime runtime(TestContext ctx) {
        // runtime is null while no project is open. require fails the step instead of returning
        // null.
        var runtime = editor(ctx).runtime;
        ctx.require("a project is open", runtime != null);
        return runtime;
    }

    private static Timeline timeline(TestContext ctx) {
        // Reads the timeline from the running FX data, so checks see the live model the editor
        // changes.
        return runtime(ctx).fxData.timeline();
    }

    private static TimelineSection section(TestContext ctx, String name) {
        // The first section with a matching name wins; the step fails if there is none.
        var section = timeline(ctx).sections().stream()
                .filter(s -> s.name().equals(name)).findFirst().orElse(null);
        ctx.require("a section " + name, section != null);
        return section;
    }

    private static UIElement band(TestContext ctx, String name) {
        // Looks up the band by section name. The step fails if the strip has no band of that name.
        var band = strip(ctx).band(name);
        ctx.require("a band for " + name, band != null);
        return band;
    }

    private static UIElement edge(TestContext ctx, String name) {
        // The draggable edge is the band's first child element.
        return (UIElement) band(ctx, name).getChildren().getFirst();
    }

    // The x to drop the edge of {@code name} at so its band starts at {@code tick}, keeping the
    // grab point's offset from the band's start.
    private static float dropX(TestContext ctx, String name, double tick) {
        // Keeps the offset of the grab point from the band's start, then shifts half a pixel left.
        // For example, a band at x 300 with an edge centred at 302 gives a grab of 2; if tick 70
        // is at x 420, the drop lands at 421.5.
        var edge = edge(ctx, name);
        var grab = edge.getPositionX() + edge.getSizeWidth() / 2f - band(ctx, name).getPositionX();
        return x(ctx, tick) + grab - 0.5f;
    }

    private static UIElement menuEntry(TestContext ctx, String label) {
        // Matches menu leaf or branch nodes that contain a text element whose string equals the
        // label exactly.
        var found = ctx.query().where(e -> (e.hasClass("__menu_leaf-node__") || e.hasClass("__menu_branch-node__"))
                && e.selfAndAllChildren().anyMatch(c -> c instanceof TextElement text
                && text.getText().getString().equals(label))).list();
        // Fails the step when the entry is not in the open menu, for example if the menu did not
        // open.
        ctx.require("a menu entry \"" + label + "\"", !found.isEmpty());
        // the last match
        return found.getLast().as(UIElement.class);
    }

    private static UIElement byId(TestContext ctx, String id) {
        // one() expects exactly one element with the id.
        return ctx.query().withId(id).one().as(UIElement.class);
    }

    private static float x(TestContext ctx, double tick) {
        // Screen x of a tick: the view's origin plus the tick's local x, as tickToLocalX computes
        // it at the current scale.
        return view(ctx).originX() + view(ctx).tickToLocalX(tick);
    }

    private static float y(TestContext ctx) {
        // The vertical middle of the strip row, used for every pointer event so presses land on
        // the bands.
        var strip = strip(ctx).strip;
        return strip.getPositionY() + strip.getSizeHeight() / 2f;
    }

    private static float center(UIElement element) {
        // Horizontal centre only; the y always comes from the strip row.
        return element.getPositionX() + element.getSizeWidth() / 2f;
    }

    private static void doubleClick(TestContext ctx, float x) {
        // Two press-and-release pairs at the same point, sent back to back with no frames in
        // between so they register as a double click.
        var y = y(ctx);
        ctx.input().mouseDown(x, y, LEFT);
        ctx.input().mouseUp(x, y, LEFT);
        ctx.input().mouseDown(x, y, LEFT);
        ctx.input().mouseUp(x, y, LEFT);
    }

    // Pauses the preview, then simulates it to the tick.
    private static void seek(TestContext ctx, long tick) {
        // Pausing first keeps the preview from moving past the target tick once the simulation
        // reaches it.
        editor(ctx).sceneView.particleManager.pause();
        editor(ctx).sceneView.simulateTo(tick);
    }

    private static long pmTime(TestContext ctx) {
        // The particle manager's time, read as the playhead position in every preview check.
        return editor(ctx).sceneView.particleManager.getTime();
    }
}
