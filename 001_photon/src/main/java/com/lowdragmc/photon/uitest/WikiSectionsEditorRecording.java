/*
 * Films three takes of the FX editor's timeline sections on the magic circle demo: creating
 * sections, editing their settings, and previewing playback. define opens the editor once, runs
 * the takes in a fixed order and closes it at the end. Each take begins with a WikiEditor.show
 * step that reloads the demo through circle, so every take frames its camera from the same LOOK,
 * RADIUS and PITCH. The narration is given as English and Chinese pairs through WikiEditor.say,
 * and every take ends by saying empty text in both languages before a short hold.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIRecording;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Wiki recording of the FX editor's timeline sections, filmed on the magic circle demo effect:
 * creating sections, editing their settings, and previewing them.
 */
@LDLRegisterClient(name = "wiki_photon_sections_editor", group = "photon_wiki",
        registry = "ldlib2:ui_recording", environment = RegistrationEnvironment.DEV_ONLY)
public class WikiSectionsEditorRecording implements UIRecording {

    /** Camera target, orbit radius and pitch used for the magic circle in every take. */
    private static final Vector3f LOOK = new Vector3f(0f, 1.3f, 0f);
    private static final double RADIUS = 4.6;
    private static final double PITCH = 0.75;

    /**
     * The scenario timeout of 600_000 ms is ten minutes, and it covers all three takes together,
     * not each one.
     */
    @Override
    public void configure(ScenarioOptions options) {
        options.tags("wiki", "photon")
                .guiScale(4)
                .scenarioTimeoutMs(600_000L);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The editor has to be open before the takes run, because circle loads the demo into the
        // open editor. Closing comes last, after the final take.
        WikiEditor.open(s);
        create(s);
        settings(s);
        preview(s);
        WikiEditor.close(s);
    }

    /** Loads the magic circle into the open editor, with or without its sections, at the given tick. */
    private static void circle(TestContext ctx, boolean withSections, long playbackTick) {
        // Every take passes the same class constants, so the three clips share one camera framing
        // and differ only in whether sections are loaded and where playback starts.
        WikiEditor.load(ctx, WikiDemos.magicCircle(), withSections, LOOK, RADIUS, PITCH, playbackTick);
    }

    /** Create from nothing: quick-create the three stock sections, drag the Loop band's edge,
     *  then rename "Loop" by double-clicking its band. */
    private static void create(ScenarioBuilder s) {
        // The demo is loaded without sections at tick 30, so the take starts from a timeline with
        // no bands on the ruler.
        WikiEditor.show(s, "open the magic circle without sections", ctx -> circle(ctx, false, 30), 96.0)
                .take("sections-create", o -> o.size(1920, 1080).fps(30).poster(12_000), t -> {
                    WikiEditor.say(t,
                            "A timeline without sections plays once, from start to end.",
                            "没有区段的时间轴从头到尾只播一遍。");
                    t.hold(2500);
                    WikiEditor.say(t,
                            "Right-click the ruler and pick Quick create: start / loop / end.",
                            "在标尺上右键，选择 Quick create: start / loop / end。");
                    // A last argument of 1 is the right mouse button and 0 is the left. The wait
                    // asks for exactly three sections, which holds only because the timeline
                    // started out empty.
                    t.clickAt("the ruler at tick 45", ctx -> new float[]{WikiEditor.x(ctx, 45), WikiEditor.rulerY(ctx)}, 1)
                            .waitUntil("the ruler menu is open", WikiEditor::menuOpen)
                            .click("Quick create", ctx -> WikiEditor.menuEntry(ctx, "Quick create: start / loop / end"), 0)
                            .waitUntil("three sections",
                                    ctx -> WikiEditor.runtime(ctx).fxData.timeline().sections().size() == 3)
                            .zoomTo("the sections", ctx -> WikiEditor.timelineRect(ctx, -4, 94, 70f), 700);

                    WikiEditor.say(t,
                            "Loop repeats until something moves the effect on. End is the release section: stopping the effect plays it.",
                            "Loop 会一直循环，直到被推进；End 是 release 区段，停止特效时会播放它。");
                    t.hold(4500);

                    WikiEditor.say(t,
                            "Drag a band's left edge to move where its section starts. It snaps to clip edges.",
                            "拖动色带的左边界，调整区段从哪里开始；它会吸附到片段边缘。");
                    // The band's left edge is dragged to the drop point for tick 20. The check
                    // then requires the section start to be exactly 20 after the snapping, so a
                    // drop that lands on any other tick fails the scenario.
                    t.drag("Loop's left edge", ctx -> WikiEditor.edge(ctx, "Loop"),
                            ctx -> WikiEditor.edgeDrop(ctx, "Loop", 20))
                            .hold(1200)
                            .check("Loop starts at 20", ctx -> WikiEditor.section(ctx, "Loop").start() == 20)
                            .zoomOut(700);

                    WikiEditor.say(t,
                            "Double-click a band to rename it.",
                            "双击色带可以重命名。");
                    // The band and, later, the dialog's name field are given ids so that
                    // doubleClick and typeInto can target them by selector. The rename counts as
                    // done only once some section in the runtime's timeline is named "Idle".
                    t.step("tag the Loop band", ctx -> WikiEditor.band(ctx, "Loop").setId("wiki_loop_band"))
                            .doubleClick("#wiki_loop_band")
                            .waitUntil("the rename dialog", ctx -> !ctx.query().type(Dialog.class).list().isEmpty())
                            .zoomTo("the rename dialog", WikiEditor::dialogRect, 500)
                            .step("tag the name field", ctx -> WikiEditor.dialogField(ctx).setId("wiki_name_field"))
                            .typeInto("#wiki_name_field", "Idle")
                            .hold(400)
                            .click("confirm", WikiEditor::confirmButton, 0)
                            .waitUntil("renamed", ctx -> WikiEditor.runtime(ctx).fxData.timeline().sections().stream()
                                    .anyMatch(sec -> "Idle".equals(sec.name())))
                            .zoomOut(500)
                            .hold(1800);
                    // This empty pair of lines closes the narration before the last short hold of
                    // the take.
                    WikiEditor.say(t,
                            "",
                            "");
                    t.hold(600);
                });
    }

    /** A section's settings in the Inspector and in its band's right-click menu. */
    private static void settings(ScenarioBuilder s) {
        // This take loads the demo with its sections, so the bands named Idle and Vanish are
        // already present for the clicks that follow.
        WikiEditor.show(s, "open the magic circle with its sections", ctx -> circle(ctx, true, 30), 96.0)
                .take("sections-settings", o -> o.size(1920, 1080).fps(30).poster(4000), t -> {
                    WikiEditor.say(t,
                            "Click a band to edit its section in the Inspector.",
                            "点击色带，在 Inspector 里编辑这个区段。");
                    // A left click on a band selects its section, and the zoom then frames its
                    // rows in the Inspector.
                    t.click("the Idle band", ctx -> WikiEditor.band(ctx, "Idle"), 0)
                            .hold(700)
                            .zoomTo("the section's settings", ctx -> WikiEditor.inspectorRows(ctx, 92f), 700);

                    WikiEditor.say(t,
                            "Repeat: once, a number of times, or forever until something moves it on.",
                            "Repeat：一次、指定次数，或者一直循环，直到被推进。");
                    t.hold(3500);
                    WikiEditor.say(t,
                            "Then: where it goes after its passes. Carry on, end the effect, or jump to another section.",
                            "Then：播完之后去哪里——继续往后、结束整个特效，或者跳到另一个区段。");
                    t.hold(3500).zoomOut(600);

                    WikiEditor.say(t,
                            "The amber edge marks the release section.",
                            "左边是琥珀色粗线的，就是 release 区段。");
                    // Vanish is the demo's release section, so selecting it shows the release
                    // settings in the Inspector.
                    t.click("the Vanish band", ctx -> WikiEditor.band(ctx, "Vanish"), 0)
                            .hold(700)
                            .zoomTo("the section's settings", ctx -> WikiEditor.inspectorRows(ctx, 92f), 700);
                    WikiEditor.say(t,
                            "Stopping the effect plays it first: at once, or after the current pass.",
                            "停止特效时会先播放它：可以立即进入，也可以等当前这一遍播完。");
                    t.hold(4000).zoomOut(600);

                    WikiEditor.say(t,
                            "A band's right-click menu has the same settings, plus copy command, rename and remove.",
                            "色带的右键菜单里也有这些设置，另外还能复制命令、重命名和删除。");
                    // A right click opens the band's menu. Hovering Repeat shows that entry for
                    // the camera, and Escape closes the menu before the zoom out.
                    t.click("the Idle band's menu", ctx -> WikiEditor.band(ctx, "Idle"), 1)
                            .waitUntil("its menu is open", WikiEditor::menuOpen)
                            .zoomTo("the menu", WikiEditor::menuRect, 600)
                            .hover("Repeat", ctx -> WikiEditor.menuEntry(ctx, "Repeat"))
                            .hold(2400)
                            .key(GLFW.GLFW_KEY_ESCAPE)
                            .zoomOut(600)
                            .hold(600);
                    WikiEditor.say(t,
                            "",
                            "");
                    t.hold(400);
                });
    }

    /** Preview with sections: the forever loop counting passes, Advance, Release, and Follow turned off. */
    private static void preview(ScenarioBuilder s) {
        // Playback starts at tick 0, so the preview opens with the effect at its beginning.
        WikiEditor.show(s, "open the magic circle at its start", ctx -> circle(ctx, true, 0), 96.0)
                .take("sections-preview", o -> o.size(1920, 1080).fps(30).poster(7000), t -> {
                    WikiEditor.say(t,
                            "Press Play. The preview loops the forever section and counts its passes.",
                            "点击播放：预览会循环这个一直循环的区段，并显示当前是第几遍。");
                    // timeoutMs(30_000) gives the following wait 30 seconds. The two waits on
                    // pass() reaching 1 and then 2 film the forever section counting its passes.
                    t.click("Play", ctx -> WikiEditor.byId(ctx, "timeline.play"), 0)
                            .timeoutMs(30_000)
                            .waitUntil("Idle looped once", ctx -> WikiEditor.runtime(ctx).sections().pass() >= 1)
                            .zoomTo("the sections and the playhead",
                                    ctx -> WikiEditor.timelineRect(ctx, -4, 100, 40f), 600)
                            .waitUntil("Idle looped twice", ctx -> WikiEditor.runtime(ctx).sections().pass() >= 2)
                            .hold(1400)
                            .zoomOut(600);

                    WikiEditor.say(t,
                            "Advance finishes this pass, then moves on.",
                            "Advance：播完这一遍，然后往后走。");
                    // After Advance the take waits until the runtime is in Vanish, then waits
                    // until it is back in Idle, which shows the preview restarting.
                    t.click("Advance", ctx -> WikiEditor.byId(ctx, "timeline.advance"), 0)
                            .timeoutMs(30_000)
                            .waitUntil("Vanish plays", ctx -> WikiEditor.isIn(ctx, "Vanish"))
                            .hold(1800)
                            .timeoutMs(30_000)
                            .waitUntil("the preview starts over", ctx -> WikiEditor.isIn(ctx, "Idle"))
                            .hold(1200);

                    WikiEditor.say(t,
                            "Release stops the effect the way the game does: the release section plays, then everything winds down.",
                            "Release：像游戏里停止特效那样——先播 release 区段，再整体收尾。");
                    // Release is filmed with the same two waits as Advance: first into Vanish,
                    // then back into Idle.
                    t.click("Release", ctx -> WikiEditor.byId(ctx, "timeline.release"), 0)
                            .timeoutMs(30_000)
                            .waitUntil("Vanish plays", ctx -> WikiEditor.isIn(ctx, "Vanish"))
                            .hold(2200)
                            .timeoutMs(30_000)
                            .waitUntil("the preview starts over", ctx -> WikiEditor.isIn(ctx, "Idle"));

                    WikiEditor.say(t,
                            "Turn Follow off to play every section once, in time order.",
                            "关闭「跟随」后，每个区段按时间顺序各播一遍。");
                    // With Follow off the wait ends once the preview time reaches 66. Follow is
                    // then clicked again to turn it back on, and the same timeline.play button is
                    // clicked to pause.
                    t.click("Follow", ctx -> WikiEditor.byId(ctx, "timeline.followSections"), 0)
                            .timeoutMs(30_000)
                            .waitUntil("it runs on into Vanish", ctx -> WikiEditor.time(ctx) >= 66)
                            .hold(1200)
                            .click("Follow", ctx -> WikiEditor.byId(ctx, "timeline.followSections"), 0)
                            .click("Pause", ctx -> WikiEditor.byId(ctx, "timeline.play"), 0);
                    // The take ends, like the others, with an empty narration pair and a short
                    // hold.
                    WikiEditor.say(t,
                            "",
                            "");
                    t.hold(600);
                });
    }

}
