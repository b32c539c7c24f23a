package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an effect somewhere: {@link #start()} creates its runtime, and the client tick advances
 * every running executor until its runtime is finished.
 */
public abstract class FXEffectExecutor implements IEffectExecutor {
    private static final List<FXEffectExecutor> RUNNING = new ArrayList<>();

    protected final FX fx;
    protected final Level level;
    protected final RandomSource random = RandomSource.create();
    protected double xOffset, yOffset, zOffset;
    protected boolean allowMulti;
    @Nullable
    protected String startSection;
    @Nullable
    protected FXRuntime runtime;

    protected FXEffectExecutor(FX fx, Level level) {
        this.fx = fx;
        this.level = level;
    }

    public FX getFx() { return fx; }

    @Nullable
    public FXRuntime getRuntime() { return runtime; }

    @Override
    public Level getLevel() { return level; }

    @Override
    public RandomSource getRandomSource() { return random; }

    public void setOffset(double x, double y, double z) {
        xOffset = x;
        yOffset = y;
        zOffset = z;
    }

    /** With false (the default), starting here first ends the effects already playing at the same place. */
    public void setAllowMulti(boolean allowMulti) { this.allowMulti = allowMulti; }

    /** The section the timeline starts at; null starts at the beginning. */
    public void setStartSection(@Nullable String section) { this.startSection = section; }

    public abstract void start();

    /** Where the effect's root stands now. */
    protected abstract Vector3f position();

    /** Creates and emits the runtime, and hands it to the client tick. */
    protected void startRuntime() {
        runtime = fx.createRuntime();
        runtime.root.transform().position(position());
        runtime.timelinePlayer.setStartSection(startSection);
        runtime.emit(this);
        RUNNING.add(this);
    }

    /** One client tick of this executor's runtime. */
    protected void tick() {
        if (runtime == null) return;
        runtime.root.transform().position(position());
        runtime.tick();
    }

    /** The runtime ended: the executor forgets it. */
    protected abstract void onFinished();

    /** Updates every running effect for a rendered frame. */
    public static void frameAll(float partialTicks) {
        for (FXEffectExecutor executor : List.copyOf(RUNNING)) {
            if (executor.runtime != null) executor.runtime.updateFrame(partialTicks);
        }
    }

    /** Queues the frame's draws of every running effect. */
    public static void bakeAll(PhotonWorldRenderState.Baking baking) {
        for (FXEffectExecutor executor : RUNNING) {
            if (executor.runtime != null) executor.runtime.bake(baking);
        }
    }

    /** Advances every running effect; called on each client tick. */
    public static void tickAll() {
        for (FXEffectExecutor executor : List.copyOf(RUNNING)) {
            executor.tick();
            if (executor.runtime == null || executor.runtime.isFinished()) {
                RUNNING.remove(executor);
                executor.onFinished();
            }
        }
    }
}
