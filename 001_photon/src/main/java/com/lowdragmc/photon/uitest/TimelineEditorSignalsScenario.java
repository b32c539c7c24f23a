/*
 * Opens the photon editor, loads a project with one signal track at ticks 5, 15, 25 and 80, and
 * counts, per signal name, how often each signal fires for this editor's effect. Steps then drive
 * playback through the timeline view and seek through the scene view, playing and paused, and
 * compare the counts with the expected values. The editor, the count map and the listener are kept
 * in the TestContext, so later steps and the teardown can reach them. The teardown unregisters the
 * listener and closes the project without saving.
 */
package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.photon.client.fx.timeline.PhotonSignals;
import com.lowdragmc.photon.client.fx.timeline.Signal;
import com.lowdragmc.photon.client.fx.timeline.SignalTrack;
import com.lowdragmc.photon.gui.editor.FXEditor;
import com.lowdragmc.photon.gui.editor.FXProject;
import com.lowdragmc.photon.gui.editor.view.timeline.PhotonTrackTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays signals in the photon editor and checks that live playback fires each signal it passes
 * once, while seeks, playing or paused, fire nothing.
 */
@LDLRegisterClient(name = "timeline_editor_signals", group = "photon", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class TimelineEditorSignalsScenario implements UIScenario {

    @Override
    public void define(ScenarioBuilder s) {
        // Esc and the inventory key are set not to close the window, so key input during the run
        // keeps the editor open.
        s.openModularUI("photon editor", ctx -> new ModularUI(UI.of(EditorWindow.open(
                FXEditor.WINDOW_ID,
                FXEditor::new)
                        .setId("fx_editor")))
                        .shouldCloseOnEsc(false)
                        .shouldCloseOnKeyInventory(false))
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the editor is laid out", ctx -> !ctx.query().type(FXEditor.class).list().isEmpty())
                .step("load signals at 5, 15, 25 and 80, and listen to them", TimelineEditorSignalsScenario::load)
                .frames(5)
                .step("rewind and play", ctx -> {
                    // stop rewinds the playhead and the counts are cleared after it, so only this
                    // playback's signals are counted.
                    editor(ctx).timelineView.stop();
                    fired(ctx).clear();
                    editor(ctx).timelineView.togglePlay();
                })
                .timeoutMs(20000)
                .waitUntil("the playhead passes 30", ctx -> time(ctx) >= 30)
                .step("live playback fired each signal it passed once", ctx -> {
                    ctx.check("5, 15 and 25 once each",
                            fired(ctx, "e5") == 1 && fired(ctx, "e15") == 1 && fired(ctx, "e25") == 1,
                            "{e5=1, e15=1, e25=1}", fired(ctx));
                })
                .step("seek back to 10 while playing", ctx -> editor(ctx).sceneView.simulateTo(10))
                .step("the replay fired nothing", ctx ->
                        ctx.check("5 still once", fired(ctx, "e5") == 1,
                                1, fired(ctx, "e5")))
                .waitUntil("the playhead passes 20 again", ctx -> time(ctx) >= 20)
                .step("playing on fires what it passes again", ctx -> {
                    ctx.check("5 not again", fired(ctx, "e5") == 1, 1, fired(ctx, "e5"));
                    ctx.check("15 again", fired(ctx, "e15") == 2, 2, fired(ctx, "e15"));
                })
                .step("pause and seek back to 2", ctx -> {
                    editor(ctx).sceneView.particleManager.pause();
                    editor(ctx).sceneView.simulateTo(2);
                })
                .frames(3)
                .step("then forward to 22, still paused", ctx -> editor(ctx).sceneView.simulateTo(22))
                .frames(3)
                .step("play again", ctx -> editor(ctx).timelineView.togglePlay())
                .waitUntil("the playhead passes 24", ctx -> time(ctx) >= 24)
                .step("what the seeks passed did not fire on resume", ctx -> {
                    ctx.check("5 not again", fired(ctx, "e5") == 1, 1, fired(ctx, "e5"));
                    ctx.check("15 not again", fired(ctx, "e15") == 2, 2, fired(ctx, "e15"));
                })
                .waitUntil("the playhead passes 26", ctx -> time(ctx) >= 26)
                .step("and the next one fires", ctx ->
                        ctx.check("25 a second time", fired(ctx, "e25") == 2,
                                2, fired(ctx, "e25")));

        s.teardown("close the project", ctx -> {
            // Both keys are null-checked, since the step that sets them might not have run.
            var listener = (PhotonSignals.Listener) ctx.get("listener");
            if (listener != null) {
                PhotonSignals.unregister(listener);
            }
            var editor = (FXEditor) ctx.get("editor");
            if (editor != null) {
                editor.closeCurrentProject(false, null);
            }
        });
    }

    private static void load(TestContext ctx) {
        var signals = (SignalTrack) PhotonTrackTypes.SIGNAL.create();
        signals.displayName("editor");
        // Each signal is named "e" plus its tick, the keys the checks read.
        for (var tick : new int[]{5, 15, 25, 80}) {
            signals.signals().add(new Signal(tick, "e" + tick));
        }
        var project = new FXProject();
        project.getFx().getFxData().timeline().tracks().add(signals);

        var editor = editor(ctx);
        editor.loadProject(project, null);
        ctx.put("editor", editor);

        var fired = new ConcurrentHashMap<String, Integer>();
        ctx.put("fired", fired);
        // Count only signals from this editor's effect on the "editor" channel.
        PhotonSignals.Listener listener = (effect, channel, name, data, tick) -> {
            if (effect == editor.sceneView.effect && "editor".equals(channel)) {
                fired.merge(name, 1, Integer::sum);
            }
        };
        PhotonSignals.register(listener);
        ctx.put("listener", listener);
    }

    private static FXEditor editor(TestContext ctx) {
        // Finds the single FXEditor in the open UI.
        return ctx.query().type(FXEditor.class).one().as(FXEditor.class);
    }

    private static long time(TestContext ctx) {
        // The scene view's particle manager time serves as the playhead position that the waits
        // compare against.
        return editor(ctx).sceneView.particleManager.getTime();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> fired(TestContext ctx) {
        return (Map<String, Integer>) ctx.get("fired");
    }

    /**
     * A signal that never fired counts as 0.
     */
    private static int fired(TestContext ctx, String name) {
        return fired(ctx).getOrDefault(name, 0);
    }
}
