package com.lowdragmc.photon.client.fx.timeline;

import com.lowdragmc.lowdraglib2.math.Transform;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.FXObject;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/// A [TimelinePlayer] that a timeline-driven [FXInstanceObject] owns.
///
/// Objects that an enclosing timeline already drives are left to that timeline; the owner itself
/// is gated and sped through its inner gate and time scale.
public class NestedTimelinePlayer extends TimelinePlayer {

    private final FXInstanceObject owner;

    public NestedTimelinePlayer(FXRuntime runtime, Timeline timeline, FXInstanceObject owner) {
        super(runtime, timeline);
        this.owner = owner;
    }

    @Override
    protected Set<UUID> controlledObjectIds(List<Track> leaves) {
        Set<UUID> ids = super.controlledObjectIds(leaves);
        ids.removeIf(id -> !owns(id) && drivenAbove(player -> player.gates(id)));
        return ids;
    }

    @Override
    protected void gate(FXObject object, boolean tick, boolean render) {
        if (object == owner) owner.setInnerGate(tick, render);
        else super.gate(object, tick, render);
    }

    @Override
    protected void release(FXObject object) {
        // Objects gated by an enclosing timeline stay as that timeline left them.
        if (object == owner || !drivenAbove(player -> player.gates(object.id()))) {
            gate(object, true, true);
        }
    }

    @Override
    protected void speed(FXObject object, float speed) {
        if (object == owner) owner.setInnerTimeScale(speed);
        else super.speed(object, speed);
    }

    @Override
    protected boolean drivesSpeedOf(UUID id) {
        return owns(id) || !drivenAbove(player -> player.speeds(id));
    }

    @Override
    protected boolean drivesProperty(UUID id, String key) {
        // The owner's properties and any property an enclosing timeline animates are not ours.
        return !owns(id) && !drivenAbove(player -> player.animates(id, key));
    }

    @Override
    protected void restart(FXObject object, Clip clip) {
        if (object != owner) {
            super.restart(object, clip);
            return;
        }
        // Restarting the owner resets each of its children's subtrees with one shared seed.
        long seed = effect != null && clip.randomSeed()
                ? effect.getRandomSource().nextLong()
                : clip.seed();
        for (var transform : owner.transform().children())
            if (transform.sceneObject() instanceof FXObject child)
                resetSubtree(child, seed);
    }

    @Override
    protected boolean signalDispatch() {
        return runtime.timelinePlayer.signalDispatch();
    }

    @Override
    protected boolean audioDispatch() {
        return runtime.timelinePlayer.audioDispatch();
    }

    @Override
    protected boolean editorPreview() {
        return runtime.timelinePlayer.editorPreview();
    }

    @Override
    protected boolean recording() {
        return runtime.timelinePlayer.recording();
    }

    private boolean owns(UUID id) {
        return owner.id().equals(id);
    }

    // True if any enclosing nested player, or finally the effect-level player, passes the test.
    private boolean drivenAbove(Predicate<TimelinePlayer> test) {
        for (Transform parent = owner.transform().parent(); parent != null; parent = parent.parent())
            if (parent.sceneObject() instanceof FXInstanceObject instance) {
                var player = instance.nestedPlayer();
                if (player != null && test.test(player)) return true;
            }
        return test.test(runtime.timelinePlayer);
    }
}
