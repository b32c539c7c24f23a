/*
 * Records the wiki video on particle lifetime modes. It opens the particle editor, loads the
 * lifetime-modes demo with the camera aimed at (0, 2, 0), and expands the hierarchy root. One take
 * then selects the Loop emitter, zooms onto its Lifetime Mode row, plays, and waits until playback
 * ends, with captions in English and Chinese. WikiEditor.holdAtTheEnd turns timeline looping off
 * before the take. WikiEditor.close turns looping back on, closes the project and restores the
 * user's stored layouts.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIRecording;

import org.joml.Vector3f;

/// The three lifetime modes side by side, blue (particle birth) to red (end of
/// life) across the lifetime of each particle.
@LDLRegisterClient(name = "wiki_photon_lifetime_modes", group = "photon_wiki",
        registry = "ldlib2:ui_recording", environment = RegistrationEnvironment.DEV_ONLY)
public class WikiLifetimeModesRecording implements UIRecording {

    @Override
    public void configure(ScenarioOptions o) {
        // The 600,000 ms timeout, ten minutes, covers the whole scenario, not just the take.
        o.tags("wiki", "photon").guiScale(4).scenarioTimeoutMs(600_000L);
    }

    @Override
    public void define(ScenarioBuilder s) {
        WikiEditor.open(s);
        // The demo loads without sections, at camera radius 4.2 and pitch 0.25, simulated to tick
        // 0. The timeline is then zoomed so that 175 ticks fit.
        WikiEditor.show(s, "open the three balls", ctx -> WikiEditor.load(ctx,
                WikiDemos.lifetimeModes(), false, new Vector3f(0, 2, 0), 4.2, 0.25, 0L),
                175.0)
                // Expand the root so that the emitters' rows can be clicked.
                .step("show the emitters in the hierarchy", ctx -> {
                    var hierarchy = WikiEditor.editor(ctx).hierarchyView;
                    var root = hierarchy.getRootNode();
                    // If there is no root node nothing is expanded, and the later hierarchyRow
                    // lookups fail their require.
                    if (root != null) hierarchy.treeList.expandNode(root);
                }).frames(10);
        // Looping is switched off before the take, so the timeline can stop and the wait for
        // playback to end can finish.
        WikiEditor.holdAtTheEnd(s).take("lifetime-modes",
                o -> o.size(1920, 1080).fps(30).poster(5_500L), t -> {
                    WikiEditor.say(t, "Lifetime Mode, in a particle emitter's settings, sets how each particle's age runs.",
                            "粒子发射器设置里的 Lifetime Mode 决定每个粒子的年龄怎么推进。");
                    t.click("the Loop emitter", ctx -> WikiEditor.hierarchyRow(ctx, "Loop"), 0)
                            .hold(700)
                            .zoomTo("Lifetime Mode", WikiLifetimeModesRecording::lifetimeModeRow, 700)
                            .hold(2_800)
                            .zoomOut(600)
                            .click("the root, to put the emitter's shape away", ctx -> WikiEditor.hierarchyRow(ctx, "root"), 0);
                    WikiEditor.say(t, "Blue is a particle's birth, red the end of its life. Once dies at the end, Loop starts over, PingPong runs back and forth.",
                            "蓝色是粒子刚出生，红色是寿命终点。Once 到头就消失，Loop 从头再来，PingPong 来回往返。");
                    t.click("Play", ctx -> WikiEditor.byId(ctx, "timeline.play"), 0)
                            .timeoutMs(30_000)
                            .waitUntil("two cycles", ctx -> WikiEditor.time(ctx) >= 90);
                    WikiEditor.say(t, "A looping particle lives on until its emitter is stopped, then finishes the cycle it is in. Here the clips end at 6 s.",
                            "循环的粒子会一直活着，直到发射器被停止，再播完手上这一轮。这里的片段在 6 秒处结束。");
                    t.timeoutMs(30_000)
                            .waitUntil("all of them ended", ctx -> !WikiEditor.view(ctx).isPlaying())
                            .hold(900);
                    // Empty captions in both languages blank the text for the closing hold.
                    WikiEditor.say(t, "", "");
                    t.hold(400);
                });
        WikiEditor.close(s);
    }

    /// The inspector's Lifetime Mode row, as window-absolute `x, y, width, height`,
    /// measured from its label.
    private static float[] lifetimeModeRow(TestContext ctx) {
        var inspector = WikiEditor.editor(ctx).inspectorView;
        // This is the first text element that reads exactly "Lifetime Mode"; its position gives
        // the row's height.
        var label = (UIElement) inspector.selfAndAllChildren()
                .filter(c -> c instanceof TextElement text
                        && text.getText().getString().equals("Lifetime Mode"))
                .findFirst().orElse(null);
        ctx.require("the inspector shows Lifetime Mode", label != null);
        // The box spans the inspector's full width and reaches 30 pixels above the label, 76
        // pixels tall; a label at y = 200 gives 170 to 246.
        return new float[] {inspector.getPositionX(),
                label.getPositionY() - 30,
                inspector.getSizeWidth(), 76};
    }
}
