package com.lowdragmc.photon.client.fx;

import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.IScene;
import com.lowdragmc.photon.client.fx.timeline.SectionControl;
import com.lowdragmc.photon.client.fx.timeline.TimelinePlayer;
import com.lowdragmc.photon.client.gameobject.EmptyFXObject;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A live effect: copies of the effect's objects under one root, and its timeline player. The
 * executor that plays it ticks it until it is finished.
 */
public class FXRuntime implements IScene {
    /** The root object's id: the parent of top-level objects and the timeline's root target. */
    public static final UUID ROOT_UUID = new UUID(0L, 0L);

    public final FX fx;
    public final FXData fxData;
    public final Map<UUID, IFXObject> objects = new LinkedHashMap<>();
    public final IFXObject root;
    public final TimelinePlayer timelinePlayer;
    private final List<FXInstanceObject> instances = new ArrayList<>();
    @Nullable
    private IEffectExecutor effect;
    private float rate = 1;
    private boolean releasing, finished;

    public FXRuntime(FX fx) {
        this(fx, fx.getFxData().copy(true));
    }

    /** A live scene over the given objects and timeline themselves (the editor plays the objects it edits). */
    public FXRuntime(FX fx, FXData fxData) {
        this.fx = fx;
        this.fxData = fxData;
        var rootObject = new EmptyFXObject();
        rootObject.setName("root");
        rootObject.transform()._setInternalID(ROOT_UUID);
        rootObject.setScene(this);
        this.root = rootObject;
        for (IFXObject object : fxData.objects()) addSceneObjectInternal(object);
        for (IFXObject object : fxData.objects()) {
            UUID parentId = object.transform()._getInternalParentID();
            IFXObject parent = parentId == null ? root : objects.getOrDefault(parentId, root);
            object.transform().parent(parent.transform(), false);
        }
        root.transform().rebuildChildOrder();
        for (IFXObject object : fxData.objects()) object.transform().rebuildChildOrder();
        this.timelinePlayer = new TimelinePlayer(this, fxData.timeline());
    }

    /** Puts an object into the playing scene: registered, given the effect, and under the root when it has no parent. */
    public void addSceneObject(IFXObject object) {
        addSceneObjectInternal(object);
        if (object.transform().parent() == null) object.transform().parent(root.transform(), false);
    }

    /** Takes an object out of the playing scene: it is no longer ticked, and the sounds its instances play stop. */
    public void removeSceneObject(IFXObject object) {
        objects.remove(object.id(), object);
        if (object instanceof FXInstanceObject instance) instances.remove(instance);
        object.executeAll(o -> { if (o instanceof FXInstanceObject instance) instance.stopAudio(); });
    }

    /** Registers an object without linking it. */
    public void addSceneObjectInternal(IFXObject object) {
        var previous = objects.put(object.id(), object);
        // an object registered under the id of an instance takes its place among the instances
        if (previous instanceof FXInstanceObject replaced && previous != object) instances.remove(replaced);
        if (object instanceof FXObject fxObject) fxObject.setScene(this);
        if (object instanceof FXInstanceObject instance && !instances.contains(instance)) instances.add(instance);
        if (effect != null) {
            object.setEffect(effect);
            object.setLevel(effect.getLevel());
        }
    }

    public SectionControl sections() {
        return timelinePlayer.sections();
    }

    @Nullable
    public IFXObject findObject(String name) {
        for (IFXObject object : objects.values()) if (name.equals(object.getName())) return object;
        return null;
    }

    @Nullable
    public IEffectExecutor getEffect() {
        return effect;
    }

    /** Starts (or starts again) the effect for an executor: every object learns its effect and level, and the timeline begins. */
    public void emit(IEffectExecutor effect) {
        this.effect = effect;
        releasing = finished = false;
        root.setEffect(effect);
        root.setLevel(effect.getLevel());
        for (IFXObject object : objects.values()) {
            object.setEffect(effect);
            object.setLevel(effect.getLevel());
        }
        timelinePlayer.begin(effect);
    }

    /** The timeline's playback rate. */
    public void setRate(float rate) {
        this.rate = Math.max(0, rate);
        // the objects run at the rate too, and so do the clocks of the instances' own timelines
        ((FXObject) root).setTimelineTimeScale(this.rate);
    }

    /** One game tick: every object, then the timeline; the effect ends when nothing is left to play. */
    public void tick() {
        if (finished) return;
        ((FXObject) root).tick();
        for (IFXObject object : List.copyOf(objects.values())) if (object instanceof FXObject fx) fx.tick();
        timelinePlayer.tick(rate);
        boolean timelineDone = timelinePlayer.isEmpty() || timelinePlayer.isFinished() || timelinePlayer.isStopped();
        if (releasing && timelineDone) {
            // what an instance's own release still plays is left to it
            for (IFXObject object : objects.values()) if (object instanceof FXObject fx && fx.isAlive() && !underInstanceRelease(fx)) fx.remove(false);
        }
        if (timelineDone && !anyPlaying()) finished = true;
    }

    /** One rendered frame. */
    public void updateFrame(float partialTicks) {
        if (finished) return;
        for (IFXObject object : objects.values()) if (object instanceof FXObject fx) fx.updateFrame(partialTicks);
        timelinePlayer.frame(partialTicks);
    }

    /** Queues this frame's draws of the visible objects. */
    public void bake(PhotonWorldRenderState.Baking baking) {
        if (finished) return;
        for (IFXObject object : objects.values()) if (object instanceof FXObject fx && fx.isAlive() && fx.isVisible()) fx.bake(baking);
    }

    private static boolean underInstanceRelease(FXObject object) {
        for (var at = object.transform(); at != null; at = at.parent()) {
            if (at.sceneObject() instanceof FXInstanceObject instance && instance.nestedPlayer() instanceof TimelinePlayer player && player.isReleasing()) return true;
        }
        return false;
    }

    private boolean anyPlaying() {
        for (IFXObject object : objects.values()) if (object instanceof FXObject fx && fx.isPlaying()) return true;
        return false;
    }

    /**
     * Ends the effect. Forced, it ends at once. Gentle, the timeline plays its release section and
     * the objects drain before it ends.
     */
    public void destroy(boolean force) {
        if (finished) return;
        if (force) {
            timelinePlayer.stop();
            for (IFXObject object : objects.values()) if (object instanceof FXObject fx) fx.remove(true);
            // the instances' own timelines end with the effect
            for (FXInstanceObject instance : instances) {
                var player = instance.nestedPlayer();
                if (player != null) player.end();
            }
            finished = true;
            return;
        }
        if (releasing) return;
        releasing = true;
        if (!timelinePlayer.windDown()) timelinePlayer.stop();
        // each instance plays its own release section
        for (FXInstanceObject instance : instances) if (instance.nestedPlayer() instanceof TimelinePlayer player) player.windDown();
    }

    /** Between a gentle destroy and the end. */
    public boolean isReleasing() {
        return releasing && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Whether the effect is still good to its owner: not ended, nor being released. */
    public boolean isValid() {
        return !finished && !releasing;
    }
}
