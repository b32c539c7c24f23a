/*
 * Checks the editor's timeline through clicks and console input (ticks, clicks at coordinates,
 * drags and keys), then reads the timeline model, the preview runtime or the emitter's state.
 * Before each test the client is booted and a new project is opened. A particle emitter is added,
 * together with a control track whose clip starts at tick 10 and, once setClip has run, lasts 20
 * ticks. Points on a lane are computed as the view's originX plus tick times scale, and 5 pixels
 * below the lane's top.
 */
package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.Timeline;
import com.lowdragmc.photon.client.fx.timeline.property.ConfigPropertyType;
import com.lowdragmc.photon.client.fx.timeline.property.RotationPropertyType;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.lowdragmc.photon.gui.editor.EditorTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The editor's timeline: tracks, clips and the sections strip, driven by the console's window input. */
class TimelineTest {
    @BeforeEach
    void openWithAnEmitterOnAClip() {
        EditorTest.boot();
        new EditorTest().openWithANewProject();
        addObject("root", "Particle Emitter");
        // A double click at tick 10 on the new control track's lane.
        clipOnANewTrack("Control Track", "Clips: particle", 10);
        setClip("Duration", "20");
    }

    /**
     * The timeline of the effect currently running in the editor's preview.
     */
    static Timeline timeline() {
        return editor().runtime.fxData.timeline();
    }

    static boolean emitterActive() {
        return object("particle").isActive();
    }

    static UIElement band(String name) {
        return editor().timelineView.sectionStrip().band(name);
    }

    @Test
    void theObjectIsActiveInsideItsClipOnly() {
        var clip = timeline().tracks().getFirst().clips().getFirst();
        assertEquals(10, clip.start());
        assertEquals(20, clip.duration());
        // a second clip from tick 40 keeps the timeline going past the first
        var lane = find("Clips: particle").getParent().getChildren().get(1);
        // x = originX + 40 × scale and y = lane top + 5; two clicks at the same point place a
        // second clip at tick 40.
        String at = (editor().timelineView.originX() + 40 * editor().timelineView.scale()) + " " + (lane.getPositionY() + 5);
        console("click " + at);
        console("click " + at);
        console("tick 5");
        // The first clip covers ticks 10 to 30 and the second starts at 40, so the emitter is
        // expected off, then on, then off in the gap.
        assertFalse(emitterActive(), "before the clip");
        console("tick 10");
        assertTrue(emitterActive(), "inside the clip");
        console("tick 20");
        assertFalse(emitterActive(), "between the clips");
    }

    /** Types a value into the inspector's number row of a clip setting. */
    static void setClip(String row, String value) {
        // The cast fails if the row is not a number row; the click (button 0) focuses the field,
        // and the enter key commits the typed value.
        click(((NumberConfigurator) find(row).getFirstAncestorOfType(Configurator.class)).field, 0);
        console("type " + value);
        console("key enter");
    }

    @Test
    void theInspectorKeepsEditingAClipItResized() {
        // the setup resized the clip once; the rows now edit the clip the track holds
        setClip("Duration", "30");
        // Setting Start leaves the 30-tick duration unchanged.
        setClip("Start", "5");
        var clip = timeline().tracks().getFirst().clips().getFirst();
        assertEquals(5, clip.start());
        assertEquals(30, clip.duration());
        // Two undos take back the start edit and then the duration edit, which brings the duration
        // back to the 20 from the setup.
        console("key z ctrl");
        console("key z ctrl");
        assertEquals(20, timeline().tracks().getFirst().clips().getFirst().duration(), "the resize is undone");
    }

    @Test
    void quickCreatedSectionsAreRenamedReleasedAndFollowedByThePlayback() {
        // Button 1 on the ruler opens the menu that holds the quick create entry.
        click(byId("timeline.ruler"), 1);
        click("Quick create: start / loop / end");
        assertEquals(3, timeline().sections().size());
        // Quick create makes three sections and makes End the release section.
        assertEquals("End", timeline().releaseSection());
        console("tick 1");
        click(band("Loop"), 1);
        click("Rename...");
        console("type Idle");
        click("Confirm");
        assertEquals("Idle", timeline().sections().get(1).name());
        click(band("Start"), 1);
        click("Set as release section");
        assertEquals("Start", timeline().releaseSection());

        console("tick 45");
        FXRuntime runtime = editor().runtime;
        // After 45 ticks while following the sections, playback is still in the renamed loop
        // section and has run through it at least twice.
        assertEquals("Idle", runtime.sections().current(), "the loop section repeats while following the sections");
        assertTrue(runtime.sections().pass() >= 2);
        // The button shows the current state, so clicking "Follow: on" turns following off.
        click("Follow: on");
        console("tick 25");
        // With following off, each section plays once, so 25 more ticks reach End.
        assertEquals("End", runtime.sections().current(), "not following, each section plays once");

        console("key z ctrl");
        // A single undo takes back the latest strip edit, the release section change, and leaves
        // the rename in place.
        assertEquals("End", timeline().releaseSection(), "undo of a strip edit");
        click(band("Idle"), 1);
        click("Copy command");
        // The copied command quotes the section's current name.
        assertEquals("/photon fx section entity @s jump \"Idle\"", Minecraft.getInstance().keyboardHandler.getClipboard());
        // the editor is kept for the tests that follow: following the sections again, as it starts
        click("Follow: off");
    }

    /** Adds a track of a kind for the selected object, then a clip by a double click on its row's lane at a tick. */
    static void clipOnANewTrack(String kind, String row, int tick) {
        click("+ Track");
        click(kind);
        console("tick 1");
        // The row's second child is the lane on which clips are placed.
        var lane = find(row).getParent().getChildren().get(1);
        // Same point formula as above: x = originX + tick × scale, y = lane top + 5; the two
        // clicks are the double click.
        String at = (editor().timelineView.originX() + tick * editor().timelineView.scale()) + " " + (lane.getPositionY() + 5);
        console("click " + at);
        console("click " + at);
    }

    @Test
    void aClipOnAnAudioTrackPlaysItsSoundInThePreview() {
        clipOnANewTrack("Audio Track", "Audio: particle (audio)", 5);
        // A string row, handled like setClip: focus the field, type the sound id, commit with
        // enter.
        click(((com.lowdragmc.lowdraglib2.configurator.ui.StringConfigurator) find("Sound").getFirstAncestorOfType(Configurator.class)).field, 0);
        console("type minecraft:block.note_block.bell");
        console("key enter");
        // the edit restarts the preview
        console("tick 10");
        // The preview must be playing the typed sound id.
        assertTrue(Minecraft.getInstance().getSoundManager().getPlaying().stream()
                .anyMatch(sound -> sound.getLocation().toString().equals("minecraft:block.note_block.bell")));
    }

    @Test
    void quickCreateOnATimelineUnder3TicksFallsBackTo60() {
        // a new effect's timeline, without clips
        timeline().tracks().clear();
        click(byId("timeline.ruler"), 1);
        click("Quick create: start / loop / end");
        assertEquals(java.util.List.of(0.0, 20.0, 40.0), timeline().sections().stream().map(s -> s.start()).toList());
    }

    @Test
    void draggingAClipMovesItSnappedAndUndoPutsItBack() {
        var view = editor().timelineView;
        var clip = find("Clips: particle").getParent().getChildren().get(1).getChildren().getFirst();
        float y = clip.getPositionY() + 4;
        // Drags from 5 pixels inside the clip by 15.2 ticks' width; 10 + 15.2 = 25.2, which snaps
        // to 25.
        console("drag " + (clip.getPositionX() + 5) + " " + y + " " + (clip.getPositionX() + 5 + 15.2f * view.scale()) + " " + y);
        var moved = timeline().tracks().getFirst().clips().getFirst();
        assertEquals(25, moved.start(), "moved by whole ticks");
        assertEquals(20, moved.duration());
        console("key z ctrl");
        assertEquals(10, timeline().tracks().getFirst().clips().getFirst().start());
    }

    @Test
    void undoingAKeyRemovalPutsBackOnlyTheChannelsThatHadAKey() {
        var track = new AnimationTrack();
        track.targetId(object("particle").id());
        var rotation = RotationPropertyType.INSTANCE.create(object("particle"));
        // One key on channel 1 only, at tick 20 with value 90.
        rotation.putKey(1, 20, 90);
        track.properties().add(rotation);
        timeline().tracks().add(track);
        console("tick 1");
        click(byId("timeline.key"), 1);
        click("Remove");
        // Removing the key empties channel 1.
        assertTrue(rotation.keyTimes(1).isEmpty());
        console("key z ctrl");
        // Undo brings back tick 20 on channel 1 and adds no keys to channels 0 and 2.
        assertEquals(java.util.Set.of(20.0), rotation.keyTimes(1));
        assertTrue(rotation.keyTimes(0).isEmpty() && rotation.keyTimes(2).isEmpty(), "no key where there was none");
    }

    @Test
    void rotationAndConfigFieldsAreAnimatedAndSaved() throws Exception {
        var emitter = (ParticleEmitter) object("particle");
        var track = new AnimationTrack();
        track.targetId(emitter.id());
        var rotation = RotationPropertyType.INSTANCE.create(emitter);
        // Channel 1 goes from 0 to 90 over ticks 0 to 20, and maxParticles goes from 10 to 30 over
        // the same span.
        rotation.putKey(1, 0, 0);
        rotation.putKey(1, 20, 90);
        var maxParticles = new ConfigPropertyType("config.maxParticles").create(emitter);
        maxParticles.putKey(0, 0, 10);
        maxParticles.putKey(0, 20, 30);
        track.properties().add(rotation);
        track.properties().add(maxParticles);
        timeline().tracks().add(track);
        editor().reloadEffect();
        console("tick 10");
        var forward = emitter.transform().localRotation().transform(new Vector3f(0, 0, 1));
        // Rotating (0, 0, 1) by 45° about Y gives x = sin 45° ≈ 0.707.
        assertEquals(Math.sin(Math.toRadians(45)), forward.x, 1e-3, "half way to 90 degrees about Y");
        assertEquals(20, emitter.config.getMaxParticles(), "half way from 10 to 30");

        // Round trip through NBT, using the shared registry provider for both the write and the
        // read.
        CompoundTag saved = editor().runtime.fx.serializeNBT(com.lowdragmc.lowdraglib2.Platform.getFrozenRegistry());
        var read = new FX();
        read.deserializeNBT(com.lowdragmc.lowdraglib2.Platform.getFrozenRegistry(), saved);
        var keys = read.getFxData().timeline().tracks().stream().filter(AnimationTrack.class::isInstance)
                .flatMap(t -> ((AnimationTrack) t).properties().stream()).map(p -> p.type().key()).toList();
        // The property keys come back in the order they were added; the config property's key is
        // "config:" followed by its field path.
        assertEquals(java.util.List.of("transform.rotation", "config:config.maxParticles"), keys);
    }
}
