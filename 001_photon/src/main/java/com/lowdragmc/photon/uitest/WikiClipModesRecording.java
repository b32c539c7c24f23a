/*
 * Records two editor clips that show a control clip's On Exit and On Section Loop modes, each with
 * spoken captions. define opens the editor, then loads a demo and films a take for each mode in
 * turn, then closes the editor. Both loads share the same camera target, radius and pitch. Each
 * take selects a clip, zooms into its settings, narrates, then plays the timeline until a
 * condition holds.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.UIRecording;

import org.joml.Vector3f;

/**
 * The On Exit and On Section Loop modes, which decide what happens to an object
 * when the playhead leaves its clip, or a section loop passes it.
 */
@LDLRegisterClient(name = "wiki_photon_clip_modes", group = "photon_wiki",
        registry = "ldlib2:ui_recording", environment = RegistrationEnvironment.DEV_ONLY)
public class WikiClipModesRecording implements UIRecording {
    /**
     * Camera target, orbit radius and pitch, passed unchanged to both loads.
     */
    private static final Vector3f LOOK = new Vector3f(0, 2.6f, 0);
    private static final double RADIUS = 5.4;
    private static final double PITCH = 0.3;

    @Override
    public void configure(ScenarioOptions options) {
        // The long scenario timeout covers opening the editor and filming both takes.
        options.tags("wiki", "photon")
                .guiScale(4)
                .scenarioTimeoutMs(600_000);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The editor must be open before either demo loads.
        WikiEditor.open(s);

        // On Exit, shown on two jets side by side.
        WikiEditor.show(s, "open the two jets", ctx -> WikiEditor.load(
                ctx, WikiDemos.exitModes(), false, LOOK, RADIUS, PITCH, 12), 70);
        WikiEditor.holdAtTheEnd(s)
                .take("clip-exit-mode", o -> o.size(1920, 1080).fps(30).poster(9000), t -> {
                    // Each say call passes an English line followed by a second, escaped line.
                    WikiEditor.say(t,
                            "A control clip's On Exit decides what leaving the clip does to its object.",
                            "\u63a7\u5236\u7247\u6bb5\u7684 On Exit \u51b3\u5b9a\u79bb\u5f00\u7247\u6bb5\u65f6\u600e\u4e48\u5904\u7406\u5b83\u7ed1\u5b9a\u7684\u5bf9\u8c61\u3002");
                    // Selecting the clip first makes the inspector show its settings before the
                    // zoom.
                    t.click("the Drain clip", ctx -> WikiEditor.clip(ctx, "Drain"), 0).hold(700)
                            .zoomTo("the clip's settings",
                                    ctx -> WikiEditor.inspectorRows(ctx, 130), 700).hold(2800)
                            .zoomOut(600);
                    WikiEditor.say(t,
                            "Cut, on the left, hides it at once. Drain, on the right, stops emitting and lets its particles live out their lives.",
                            "\u5de6\u8fb9\u662f Cut\uff1a\u7acb\u5373\u9690\u85cf\u3002\u53f3\u8fb9\u662f Drain\uff1a\u505c\u6b62\u53d1\u5c04\uff0c\u5df2\u6709\u7684\u7c92\u5b50\u81ea\u7136\u6d88\u6563\u3002");
                    // The wait ends when the view stops playing, which lets the Drain jet finish;
                    // it has a 30 second cap.
                    t.click("Play", ctx -> WikiEditor.byId(ctx, "timeline.play"), 0)
                            .timeoutMs(30_000)
                            .waitUntil("the Drain jet has emptied",
                                    ctx -> !WikiEditor.view(ctx).isPlaying())
                            .hold(900);
                    // Empty strings clear the caption before the take ends.
                    WikiEditor.say(t, "", "");
                    t.hold(400);
                });

        // On Section Loop, shown on two clips that stay on across the loop seam.
        WikiEditor.show(s, "open Auto and Restart", ctx -> WikiEditor.load(
                ctx, WikiDemos.seamModes(), true, LOOK, RADIUS, PITCH, 0), 66)
                .take("clip-seam-mode", o -> o.size(1920, 1080).fps(30).poster(9000), t -> {
                    WikiEditor.say(t,
                            "With sections, On Section Loop decides what a clip that stays on across a loop does.",
                            "\u6709\u533a\u6bb5\u65f6\uff0cOn Section Loop \u51b3\u5b9a\u8de8\u8fc7\u5faa\u73af\u63a5\u7f1d\u3001\u4e00\u76f4\u5f00\u7740\u7684\u7247\u6bb5\u600e\u4e48\u5904\u7406\u3002");
                    t.click("the Restart clip", ctx -> WikiEditor.clip(ctx, "Restart"), 0).hold(700)
                            .zoomTo("the clip's settings",
                                    ctx -> WikiEditor.inspectorRows(ctx, 130), 700).hold(2800)
                            .zoomOut(600);
                    WikiEditor.say(t,
                            "Auto, on the left, keeps a running object going and restarts it only once it has finished. Restart, on the right, starts it over on every pass.",
                            "\u5de6\u8fb9\u662f Auto\uff1a\u5bf9\u8c61\u8fd8\u5728\u64ad\u5c31\u7ee7\u7eed\uff0c\u64ad\u5b8c\u4e86\u624d\u91cd\u542f\u3002\u53f3\u8fb9\u662f Restart\uff1a\u6bcf\u4e00\u904d\u90fd\u4ece\u5934\u5f00\u59cb\u3002");
                    // The same play button is clicked again after three section passes, this time
                    // to pause.
                    t.click("Play", ctx -> WikiEditor.byId(ctx, "timeline.play"), 0)
                            .timeoutMs(30_000)
                            .waitUntil("Loop has looped three times",
                                    ctx -> WikiEditor.runtime(ctx).sections().pass() >= 3)
                            .hold(800)
                            .click("Pause", ctx -> WikiEditor.byId(ctx, "timeline.play"), 0);
                    WikiEditor.say(t, "", "");
                    t.hold(400);
                });

        // Closing the editor last undoes the open at the start.
        WikiEditor.close(s);
    }
}
