package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.math.Transform;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.PhotonIcons;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.fx.timeline.NestedTimelinePlayer;
import com.lowdragmc.photon.client.fx.timeline.SectionControl;
import com.lowdragmc.photon.client.fx.timeline.Timeline;

import javax.annotation.ParametersAreNonnullByDefault;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A nested FX host: renders an effect instance and drives its own timeline as part of the parent
 * effect's execution.
 * <p>
 * The instance <b>owns</b> its timeline ({@code @Persisted}), playing it through a {@link NestedTimelinePlayer}.
 * The nested timeline is gated hierarchically by {@code isOuterActive()}; the
 * outer {@code selfActive}/{@code selfTimelineVisible}/{@code selfTimeScale} are combined with the inner* values.
 */
@ParametersAreNonnullByDefault
public class FXInstanceObject extends FXObject {

    @LDLRegisterClient(name = "fx_instance", registry = "photon:fx_object")
    public static final FXObjectType TYPE = new FXObjectType() {
        @Override
        public IFXObject create() {
            return new FXInstanceObject();
        }

        @Override
        public IGuiTexture icon() {
            return PhotonIcons.FX_FILE;
        }
    };

    /**
     * The effect rendered by this instance.
     */
    @Getter
    @Setter
    @Persisted
    @Nullable
    private Identifier fx;
    /**
     * Per-instance edit overlay on top of the base effect. May be null.
     */
    @Getter
    @Setter
    @Persisted
    @Nullable
    private CompoundTag overrides;
    /**
     * The instance's own timeline, played as a nested scene (gated by the outer switches).
     */
    @Getter
    @Persisted
    private final Timeline timeline;

    /**
     * The resolved baked instance placement bound to this object.
     */
    @Getter
    @Setter
    @Nullable
    private InstanceBaker.Placement placement;

    // --- nested timeline playback state ------------------------------------

    @Nullable
    private NestedTimelinePlayer player;
    private boolean begun;

    // --- timeline-driven inner gates ---------------------------------------

    private boolean innerActive = true;
    private boolean innerVisible = true;
    private float innerTimeScale = 1f;

    public FXInstanceObject() {
        this.timeline = new Timeline();
        this.onUpdateTick = this::tickTimeline;
        this.onUpdateFrame = this::frameTimeline;
    }

    public FXInstanceObject(Identifier fx) {
        this();
        this.fx = fx;
    }

    @Override
    public FXObjectType getFXObjectType() {
        return TYPE;
    }

    @Override
    public IGuiTexture getIcon() {
        return PhotonIcons.FX_FILE;
    }

    public @Nullable NestedTimelinePlayer nestedPlayer() {
        if (getScene() instanceof FXRuntime runtime) {
            if (player == null || player.runtime() != runtime) {
                if (player != null) player.stopAllAudio();
                player = new NestedTimelinePlayer(runtime, timeline, this);
            }
            return player;
        }
        return null;
    }

    /** Section control of the nested timeline, or null outside a runtime. */
    public @Nullable SectionControl sections() {
        var p = nestedPlayer();
        return p == null ? null : p.sections();
    }

    /** Start the nested timeline at its beginning. */
    public void beginTimeline(IEffectExecutor effect) {
        begun = true;
        var p = nestedPlayer();
        if (p != null && !p.isEmpty()) {
            p.begin(effect);
        }
    }

    /** True while this instance's timeline still has work to do. */
    public boolean isTimelineRunning() {
        return begun && player != null && !player.isEmpty() && !player.isFinished();
    }

    /** True when the outer gates are active and the timeline is still running. */
    public boolean isTimelinePlaying() {
        return isOuterActive() && isTimelineRunning();
    }

    // --- tick / frame ------------------------------------------------------

    private void tickTimeline() {
        var p = nestedPlayer();
        if (p == null || p.isEmpty()) {
            return;
        }
        if (!isOuterActive()) {
            p.stopAllAudio();
            return;
        }
        if (!begun) {
            if (effectExecutor == null) return;
            beginTimeline(effectExecutor);
        }
        p.tick(outerTimeScale());
    }

    private void frameTimeline(float deltaTicks) {
        if (!begun || player == null || player.isEmpty() || !isOuterActive()) {
            return;
        }
        player.frame(deltaTicks * outerTimeScale());
    }

    /** Outer gate: enabled, self-active, and the parent (if it is an FX object) active. */
    public boolean isOuterActive() {
        if (!isEnabled() || !selfActive) {
            return false;
        }
        var parent = transform().parent();
        return parent == null || !(parent.sceneObject() instanceof IFXObject p) || p.isActive();
    }

    /** Outer effective time scale: the parent's time scale times this instance's own non-negative {@code selfTimeScale}. */
    public float outerTimeScale() {
        var k = Math.max(0f, selfTimeScale);
        var parent = transform().parent();
        if (parent != null && parent.sceneObject() instanceof IFXObject p) {
            k *= p.timeScale();
        }
        return k;
    }

    // --- overrides over the outer/inner-driven state -----------------------

    /** Sets the inner gates that are combined with the outer switches. */
    public void setInnerGate(boolean active, boolean visible) {
        this.innerActive = active;
        this.innerVisible = visible;
    }

    /** Sets the inner time scale that is multiplied with the outer one. */
    public void setInnerTimeScale(float timeScale) {
        this.innerTimeScale = timeScale;
    }

    @Override
    public boolean isSelfActive() {
        return selfActive && innerActive;
    }

    @Override
    public boolean isSelfTimelineVisible() {
        return selfTimelineVisible && innerVisible;
    }

    @Override
    public float getSelfTimeScale() {
        return selfTimeScale * innerTimeScale;
    }

    /**
     * A host instance is "playing" while it is outer-active and either its own nested timeline still has work
     * to do or the base object is still playing.
     */
    @Override
    public boolean isPlaying() {
        if (!isOuterActive()) return false;
        if (isTimelineRunning()) return true;
        return super.isPlaying();
    }

    @Override
    public void reset() {
        super.reset();
        innerActive = true;
        innerVisible = true;
        innerTimeScale = 1f;
        begun = false;
        stopAudio();
    }

    @Override
    public void remove(boolean force) {
        super.remove(force);
        if (player != null) {
            player.stop();
        }
    }

    /** Stop any audio this instance's timeline started. */
    public void stopAudio() {
        if (player != null) {
            player.stopAllAudio();
        }
    }

    /**
     * Begin the nested timeline only if it has not begun yet and the outer gates are active.
     * Returns whether the timeline was started.
     */
    public boolean beginIfActive(IEffectExecutor effect) {
        if (begun || !isOuterActive()) return false;
        beginTimeline(effect);
        return true;
    }

    /**
     * Whether this object or any ancestor is an FX instance with a playing timeline.
     */
    public static boolean keepsAlive(IFXObject object) {
        for (var at = object.transform(); at != null; at = at.parent()) {
            if (at.sceneObject() instanceof FXInstanceObject inst && inst.isTimelinePlaying()) {
                return true;
            }
        }
        return false;
    }
}
