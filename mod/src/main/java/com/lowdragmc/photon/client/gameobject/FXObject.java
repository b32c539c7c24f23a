package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.IScene;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.math.Transform;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import com.lowdragmc.photon.gui.editor.view.scene.SceneView;
import it.unimi.dsi.fastutil.floats.FloatConsumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The base of effect objects: name, transform, enabled flag and the timeline's gates, ticked and
 * framed by the runtime that holds it.
 */
public abstract class FXObject implements IFXObject, IConfigurable, IPersistedSerializable {
    @Persisted
    private String name;
    @Persisted
    private final Transform transform = new Transform(this);
    private boolean enabled = true;
    private boolean selfVisible = true;

    /** Runs every tick while the object is not removed, before its own update. */
    @Nullable
    protected Runnable onUpdateTick;
    /** Runs every frame with the frame's delta in ticks. */
    @Nullable
    protected FloatConsumer onUpdateFrame;
    /** Gates set by a timeline. */
    protected boolean selfActive = true;
    protected boolean selfTimelineVisible = true;
    protected float selfTimeScale = 1;
    @Nullable
    protected IEffectExecutor effectExecutor;
    protected boolean removed;

    @Nullable
    private IScene scene;
    @Nullable
    private Level level;
    private long lastTick;

    protected FXObject() {
        this.name = getClass().getSimpleName();
    }

    public abstract FXObjectType getFXObjectType();

    public IGuiTexture getIcon() {
        return getFXObjectType().icon();
    }

    @Override
    public Transform transform() { return transform; }

    @Override
    public String getName() { return name; }

    @Override
    public void setName(String name) { this.name = name; }

    @Override
    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isSelfActive() { return selfActive; }

    public boolean isSelfTimelineVisible() { return selfTimelineVisible; }

    public float getSelfTimeScale() { return selfTimeScale; }

    @Override
    public void setSelfVisible(boolean visible) { this.selfVisible = visible; }

    /** The timeline's gates: whether the object updates, and whether it renders. */
    public void setTimelineGate(boolean tick, boolean render) {
        this.selfActive = tick;
        this.selfTimelineVisible = render;
    }

    /** The timeline's speed for this object. */
    public void setTimelineTimeScale(float timeScale) { this.selfTimeScale = timeScale; }

    /** The seed of the object's randomness after a restart; objects without randomness ignore it. */
    public void setRandomSeed(long seed) {}

    @Nullable
    private IFXObject parentObject() {
        var parent = transform.parent();
        return parent != null && parent.sceneObject() instanceof IFXObject p ? p : null;
    }

    @Override
    public boolean isActive() {
        var parent = parentObject();
        return isEnabled() && isSelfActive() && (parent == null || parent.isActive());
    }

    @Override
    public boolean isVisible() {
        var parent = parentObject();
        return isActive() && selfVisible && isSelfTimelineVisible() && (parent == null || parent.isVisible());
    }

    @Override
    public float timeScale() {
        var parent = parentObject();
        return Math.max(0, getSelfTimeScale()) * (parent == null ? 1 : parent.timeScale());
    }

    @Nullable
    @Override
    public IScene getScene() { return scene; }

    public void setScene(@Nullable IScene scene) { this.scene = scene; }

    @Override
    public void setEffect(IEffectExecutor effect) { this.effectExecutor = effect; }

    @Nullable
    public IEffectExecutor getEffect() { return effectExecutor; }

    @Override
    public void setLevel(Level level) { this.level = level; }

    @Nullable
    @Override
    public Level getLevel() { return level; }

    /** Ticks this object has lived since its last reset. */
    public long getLastTick() { return lastTick; }

    /** One game tick: the tick hook always runs, the object's own update only while active. */
    public void tick() {
        if (removed) return;
        lastTick++;
        if (onUpdateTick != null) onUpdateTick.run();
        if (isActive()) updateTick();
    }

    /** The object's own per-tick work. */
    protected void updateTick() {}

    /** One rendered frame. */
    public void updateFrame(float partialTicks) {
        if (removed) return;
        if (onUpdateFrame != null) onUpdateFrame.accept(partialTicks);
    }

    /** Queues what the object draws this frame; objects that draw nothing queue nothing. */
    public void bake(PhotonWorldRenderState.Baking baking) {}

    /** Whether the object still has work that keeps its effect alive. */
    public boolean isPlaying() { return false; }

    public boolean isAlive() { return !removed; }

    /** Whether the object was dropped: ended at once, or at the end of its wind-down. */
    boolean isDiscarded() { return removed; }

    /** Restarts the object's simulation. */
    public void reset() {
        removed = false;
        lastTick = 0;
    }

    /** Ends the object: at once when forced, otherwise letting what it spawned finish. */
    public void remove(boolean force) {
        removed = true;
        // what hangs under an ended object ends with it
        for (var child : transform.children()) {
            if (child.sceneObject() instanceof FXObject object && object.isAlive()) object.remove(force);
        }
    }

    public void remove() { remove(true); }

    public void updatePos(Vector3f position) { transform.position(position); }

    public void drawEditorAfterWorld(SceneView.ParticleSceneEditor scene, RenderUtils.ImmediateDraw draw, float partialTicks) {}

    @Override
    public void buildConfigurator(ConfiguratorGroup father) {
        IFXObject.super.buildConfigurator(father);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = PersistedParser.serializeNBT(this, provider);
        // the switch is written only when off, so turning it off is one change at `_additional`
        if (!enabled) {
            var additional = new CompoundTag();
            additional.putBoolean("enabled", false);
            tag.put("_additional", additional);
        }
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        PersistedParser.deserializeNBT(tag, this, provider);
        enabled = tag.getCompoundOrEmpty("_additional").getBooleanOr("enabled", true);
    }

    @Nullable
    @Override
    public CompoundTag serializeWrapper() {
        String type = getFXObjectType().name();
        if (type == null) return null;
        var wrapper = new CompoundTag();
        wrapper.putString("type", type);
        wrapper.put("data", serializeNBT(Platform.getFrozenRegistry()));
        return wrapper;
    }

    /** A copy read back from this object's saved form, with the same ids. */
    @Override
    public IFXObject copy(boolean deepCopy) {
        var copy = getFXObjectType().create();
        if (copy instanceof FXObject object) object.deserializeNBT(Platform.getFrozenRegistry(), serializeNBT(Platform.getFrozenRegistry()));
        return copy;
    }
}
