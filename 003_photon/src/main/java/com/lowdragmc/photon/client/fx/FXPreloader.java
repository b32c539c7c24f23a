package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.fx.timeline.AnimationTrack;
import com.lowdragmc.photon.client.fx.timeline.Timeline;
import com.lowdragmc.photon.client.fx.timeline.Track;
import com.lowdragmc.photon.client.fx.timeline.property.ConfigPropertyType;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.core.mixins.accessor.TextureManagerAccessor;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Spreads warm-up work over frames so the first appearance of an effect does not hitch.
 * <p>
 * Render-thread work (texture registration and other queued jobs) drains a bounded queue at the start of each frame,
 * never while the reload screen is up. File reads and texture decoding run on the background executor.
 * <p>
 * Preloading is no contract: a resource that was not warmed is still loaded lazily when first needed.
 */
@OnlyIn(Dist.CLIENT)
public final class FXPreloader {

    private static final long FRAME_BUDGET_NANOS = 4_000_000; // 4ms

    // FIFO: jobs run in the order they were queued.
    private static final Queue<Runnable> RENDER_JOBS = new ConcurrentLinkedQueue<>();

    // Effects kept warm: re-warmed after every resource reload.
    private static final Set<Identifier> KEPT = ConcurrentHashMap.newKeySet();
    private static volatile boolean reloaded = false;

    private FXPreloader() {
    }

    /**
     * Preloads one effect: its fxData, its object tree and every render-critical resource it references, asynchronously.
     */
    static CompletableFuture<FX> preload(Identifier fxLocation) {
        var batch = new Batch();
        batch.effects.add(fxLocation);
        var result = batch.load(fxLocation);
        batch.seal();
        // A batch made stale by a reload is started again for the new state.
        return batch.done.thenCompose(ignored -> batch.stale()
            ? preload(fxLocation)
            : CompletableFuture.completedFuture(result.getNow(null)));
    }

    /** Preloads a set of effects within one batch — shared resources of the set are processed once. */
    static CompletableFuture<Void> preload(Collection<Identifier> fxLocations) {
        var batch = new Batch();
        fxLocations.forEach(batch::fx);
        batch.seal();
        return batch.done.thenCompose(ignored -> batch.stale()
            ? preload(fxLocations)
            : CompletableFuture.completedFuture(null));
    }

    /**
     * Preloads one effect synchronously on the render thread.
     */
    @Nullable
    static FX preloadNow(Identifier fxLocation) {
        RenderSystem.assertOnRenderThread();
        var sink = new SyncSink();
        sink.effects.add(fxLocation);
        return sink.load(fxLocation);
    }

    /**
     * Keeps effects warm: newly added ones are preloaded now if resources were already loaded, and all kept ones
     * again after every resource reload.
     */
    static void keep(Collection<Identifier> fxLocations) {
        var added = new ArrayList<Identifier>();
        for (var fxLocation : fxLocations) {
            if (KEPT.add(fxLocation)) added.add(fxLocation);
        }
        if (reloaded && !added.isEmpty()) preload(added);
    }

    /**
     * Warms every kept effect synchronously once resources have been reloaded.
     */
    public static void onResourcesReloaded() {
        reloaded = true;
        if (KEPT.isEmpty()) return;
        var start = System.nanoTime();
        var sink = new SyncSink();
        for (var fxLocation : List.copyOf(KEPT)) sink.fx(fxLocation);
        Photon.LOGGER.info("Preloaded {} effects in {} ms", sink.effects.size(), (System.nanoTime() - start) / 1_000_000);
    }

    static void onInvalidated() {
        if (reloaded && !KEPT.isEmpty()) preload(List.copyOf(KEPT));
    }

    /** Drains render-thread warm-up jobs within a per-frame budget. Hooked to the frame start. */
    public static void onFrameStart() {
        if (RENDER_JOBS.isEmpty()) return;
        // Hands off while the reload screen is up.
        if (Minecraft.getInstance().getOverlay() instanceof LoadingOverlay) return;
        var deadline = System.nanoTime() + FRAME_BUDGET_NANOS;
        Runnable job;
        while ((job = RENDER_JOBS.poll()) != null) {
            job.run();
            if (System.nanoTime() >= deadline) return;
        }
    }

    /** How many warm-up jobs still wait. Observation only. */
    public static int pendingJobs() {
        return RENDER_JOBS.size();
    }

    /**
     * Walks the whole effect and lets every effectively enabled object warm up its own state through
     * {@link IFXObject#preload}, routing the resources it requests to the sink.
     */
    private static void walk(FX fx, Sink sink) {
        // Config keys animated by unmuted tracks, per target object, from the main timeline and instance timelines.
        var animated = new HashMap<UUID, Set<String>>();
        var timelines = new ArrayList<Timeline>();
        timelines.add(fx.getFxData().timeline());
        for (var object : fx.getFxData().objects()) {
            if (object instanceof FXInstanceObject instance) timelines.add(instance.getTimeline());
        }
        for (var timeline : timelines) {
            for (var track : timeline.leafTracks(false)) {
                if (track.mute() || !(track instanceof AnimationTrack animation) || animation.targetId() == null) continue;
                for (var property : animation.properties()) {
                    if (property.type() instanceof ConfigPropertyType config) {
                        animated.computeIfAbsent(animation.targetId(), uuid -> new HashSet<>()).add(config.storeKey());
                    }
                }
            }
        }

        var context = new EffectContext(sink, animated);
        var byId = new HashMap<UUID, IFXObject>();
        fx.getFxData().objects().forEach(object -> byId.put(object.id(), object));
        for (var object : fx.getFxData().objects()) {
            if (!isEnabled(object, byId)) continue;
            try {
                object.preload(context);
            } catch (Throwable e) {
                Photon.LOGGER.warn("Failed to preload {} of fx {}", object.getName(), fx.getFxLocation(), e);
            }
        }
    }

    /** Effective activity: an object is enabled only if it and all its parents are; the depth bound stops cycles. */
    private static boolean isEnabled(IFXObject object, Map<UUID, IFXObject> byId) {
        int depth = 0;
        for (var at = object; at != null && depth <= byId.size(); depth++) {
            if (!at.isEnabled()) return false;
            at = byId.get(at.transform()._getInternalParentID());
        }
        return true;
    }

    /** What preloading routes resources to: right away on the render thread, or queued for the frame budget. */
    private interface Sink {
        void texture(Identifier location);

        void render(Runnable job);

        void fx(Identifier fxLocation);
    }

    /** The preload context handed to objects, forwarding to a sink. */
    private record EffectContext(Sink sink, Map<UUID, Set<String>> animated) implements PreloadContext {

        @Override
        public void texture(Identifier location) {
            sink.texture(location);
        }

        @Override
        public void onRenderThread(Runnable job) {
            sink.render(job);
        }

        @Override
        public void fx(Identifier fxLocation) {
            sink.fx(fxLocation);
        }

        @Override
        public boolean isAnimated(IFXObject object, String path) {
            var paths = animated.get(object.id());
            return paths != null && paths.contains(path);
        }
    }

    /** Everything synchronous, on the current thread; nested effects are deduplicated by the effects set. */
    private static final class SyncSink implements Sink {
        private final Set<Identifier> effects = new HashSet<>();

        @Override
        public void texture(Identifier location) {
            render(() -> Minecraft.getInstance().getTextureManager().getTexture(location));
        }

        @Override
        public void render(Runnable job) {
            try {
                job.run();
            } catch (Throwable e) {
                Photon.LOGGER.warn("Failed to preload an fx resource", e);
            }
        }

        @Override
        public void fx(Identifier fxLocation) {
            if (effects.add(fxLocation)) load(fxLocation);
        }

        @Nullable
        private FX load(Identifier fxLocation) {
            var fx = FXHelper.getFX(fxLocation);
            if (fx != null) walk(fx, this);
            return fx;
        }
    }

    /** Sink routing resources to the render-thread queue, and state for one preload request. */
    private static final class Batch implements Sink {
        /** The state generation the batch belongs to: work for an older generation is skipped. */
        private final int generation = FXHelper.generation();
        /** Effects may be added from several threads. */
        private final Set<Identifier> effects = ConcurrentHashMap.newKeySet();
        /** Textures are only requested from the render thread (the queue). */
        private final Set<Identifier> textures = new HashSet<>();
        /** Outstanding units; started at one so the seal cannot complete the batch early. */
        private final AtomicInteger pending = new AtomicInteger(1);
        private final CompletableFuture<Void> done = new CompletableFuture<>();

        private void seal() {
            RENDER_JOBS.add(this::release);
        }

        private boolean stale() {
            return generation != FXHelper.generation();
        }

        private void release() {
            if (pending.decrementAndGet() == 0) done.complete(null);
        }

        @Override
        public void render(Runnable job) {
            pending.incrementAndGet();
            RENDER_JOBS.add(() -> {
                try {
                    if (!stale()) job.run();
                } catch (Throwable e) {
                    // A failure must never stop the rest of the batch.
                    Photon.LOGGER.warn("Failed to preload an fx resource", e);
                } finally {
                    release();
                }
            });
        }

        @Override
        public void fx(Identifier fxLocation) {
            if (effects.add(fxLocation)) load(fxLocation);
        }

        private CompletableFuture<FX> load(Identifier fxLocation) {
            var result = new CompletableFuture<FX>();
            pending.incrementAndGet();
            var cached = FXHelper.getCachedFX(fxLocation);
            var read = cached != null
                ? CompletableFuture.<CompoundTag>completedFuture(null) // already published: only the walk remains
                // File read off the render thread, then publication and the walk on it.
                : CompletableFuture.supplyAsync(() -> {
                    var tag = FXHelper.readTag(fxLocation);
                    // Pre-read the referenced sources while still off the render thread.
                    if (tag != null) FXInstances.prefetchSources(tag);
                    return tag;
                }, Util.backgroundExecutor());
            read.whenComplete((tag, error) -> RENDER_JOBS.add(() -> {
                FX fx = null;
                try {
                    if (!stale()) {
                        fx = cached != null ? cached : (tag != null ? FXHelper.publish(fxLocation, tag) : null);
                        if (fx != null) walk(fx, this);
                    }
                } catch (Throwable e) {
                    Photon.LOGGER.warn("Failed to preload fx {}", fxLocation, e);
                } finally {
                    result.complete(fx);
                    release();
                }
            }));
            return result;
        }

        @Override
        public void texture(Identifier location) {
            var textureManager = Minecraft.getInstance().getTextureManager();
            if (isLoaded(textureManager, location) || !textures.add(location)) return;
            pending.incrementAndGet();
            // Decoded on the background executor; the queue only registers what decoded.
            var resources = Minecraft.getInstance().getResourceManager();
            CompletableFuture.supplyAsync(() -> new DecodedTexture(location, resources), Util.backgroundExecutor())
                .whenComplete((texture, error) -> RENDER_JOBS.add(() -> {
                    try {
                        if (texture == null) return; // decoding failed
                        if (stale() || isLoaded(textureManager, location)) {
                            texture.discard(); // lost the race, or a reload invalidated: never leak the decoded pixels
                            return;
                        }
                        // Registering loads the texture, which uploads the pixels decoded off-thread.
                        textureManager.register(location, texture);
                    } catch (Throwable e) {
                        Photon.LOGGER.warn("Failed to preload texture {}", location, e);
                    } finally {
                        release();
                    }
                }));
        }
    }

    /** Whether the texture is registered already; without the mixin accessor it is taken as not loaded. */
    private static boolean isLoaded(TextureManager textureManager, Identifier location) {
        return textureManager instanceof TextureManagerAccessor accessor && accessor.photon$byPath().containsKey(location);
    }

    /** A texture whose pixels are decoded up front, so that the render-thread upload is the only step left. */
    private static final class DecodedTexture extends SimpleTexture {
        @Nullable
        private TextureContents contents;

        private DecodedTexture(Identifier location, ResourceManager resources) {
            super(location);
            try {
                this.contents = TextureContents.load(resources, location);
            } catch (IOException e) {
                // Left to the vanilla load, which reports it.
                this.contents = null;
            }
        }

        @Override
        public TextureContents loadContents(ResourceManager resourceManager) throws IOException {
            // The pre-decoded contents are used once; later loads fall back to the vanilla load.
            var decoded = contents;
            contents = null;
            return decoded != null ? decoded : super.loadContents(resourceManager);
        }

        private void discard() {
            if (contents != null) {
                contents.close();
                contents = null;
            }
        }
    }
}
