package com.lowdragmc.photon.client.fx;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.photon.Photon;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Finds effects by id and keeps the loaded ones. {@code <namespace>:<path>} is the file
 * {@code assets/<namespace>/fx/<path>.fx}, taken from the resource packs, else from the maker
 * library's assets folder. Effects can be warmed ahead of their first play through {@link FXPreloader}.
 */
public final class FXHelper {
    private static final Map<Identifier, FX> CACHE = new ConcurrentHashMap<>();
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /** The effect file layout this reads (the {@code version} at a file's root). */
    private static final int CURRENT_VERSION = 1;

    private FXHelper() {}

    /** Bumps on every cache clear; work tagged with an older value is dropped. */
    public static int generation() {
        return GENERATION.get();
    }

    /** The resource path of an effect's file. */
    public static Identifier fileLocation(Identifier fx) {
        return Identifier.fromNamespaceAndPath(fx.getNamespace(), "fx/" + fx.getPath() + ".fx");
    }

    /** The file's root tag {@code {fxData, version}}, or null when no pack or folder has it. */
    @Nullable
    public static CompoundTag readTag(Identifier fx) {
        try {
            var mc = Minecraft.getInstance();
            var resource = mc == null ? null : mc.getResourceManager().getResource(fileLocation(fx)).orElse(null);
            if (resource != null) {
                try (InputStream in = resource.open()) {
                    return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                }
            }
            File file = new File(LDLib2.getAssetsDir(), fx.getNamespace() + "/fx/" + fx.getPath() + ".fx");
            if (!file.isFile()) return null;
            try (InputStream in = new FileInputStream(file)) {
                return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            }
        } catch (IOException | RuntimeException e) {
            Photon.LOGGER.error("Failed to read effect {}", fx, e);
            return null;
        }
    }

    /** Builds the effect from a root read by {@link #readTag} and caches it. */
    public static FX publish(Identifier fx, CompoundTag root) {
        var effect = new FX();
        effect.setFxLocation(fx);
        effect.deserializeNBT(Platform.getFrozenRegistry(), root, List.of(fx));
        CACHE.put(fx, effect);
        return effect;
    }

    /** The effect, loaded on a miss; null when absent. */
    @Nullable
    public static FX getFX(Identifier fx) {
        var cached = CACHE.get(fx);
        if (cached != null) return cached;
        var root = readTag(fx);
        return root == null ? null : publish(fx, root);
    }

    @Nullable
    public static FX getCachedFX(Identifier fx) {
        return CACHE.get(fx);
    }

    /**
     * Loads the effect off the render thread and warms what it needs over the next frames; completes with the
     * instance {@link #getCachedFX} then returns, or null when the effect is absent.
     */
    public static CompletableFuture<FX> preload(Identifier fx) {
        return FXPreloader.preload(fx);
    }

    /** Loads and warms the effect at once, on the render thread. */
    @Nullable
    public static FX preloadNow(Identifier fx) {
        return FXPreloader.preloadNow(fx);
    }

    /** Keeps the effect warm: preloaded now, and again after every resource reload. */
    public static void keepPreloaded(Identifier fx) {
        FXPreloader.keep(List.of(fx));
    }

    /** Forgets the given effects and those that place them (transitively); kept effects are warmed again. */
    public static void invalidate(Collection<Identifier> fxs) {
        FXInstances.invalidate(fxs).forEach(CACHE::remove);
        GENERATION.incrementAndGet();
        FXPreloader.onInvalidated();
    }

    /**
     * Every effect that can be played: the {@code fx/**.fx} files of the packs and of the maker library's assets
     * folder, by id, sorted.
     */
    public static Collection<Identifier> listAllFX() {
        var all = new TreeSet<Identifier>(Comparator.comparing(Identifier::toString));
        var mc = Minecraft.getInstance();
        if (mc != null) {
            for (var file : mc.getResourceManager().listResources("fx", id -> id.getPath().endsWith(".fx")).keySet()) {
                var path = file.getPath();
                var id = Identifier.tryBuild(file.getNamespace(), path.substring("fx/".length(), path.length() - ".fx".length()));
                if (id != null) all.add(id);
            }
        }
        var namespaces = LDLib2.getAssetsDir().listFiles(File::isDirectory);
        if (namespaces != null) {
            for (var namespace : namespaces) {
                var fx = new File(namespace, "fx").toPath();
                if (!Files.isDirectory(fx)) continue;
                try (Stream<Path> files = Files.walk(fx)) {
                    files.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(".fx")).forEach(file -> {
                        var path = fx.relativize(file).toString().replace(File.separatorChar, '/');
                        var id = Identifier.tryBuild(namespace.getName(), path.substring(0, path.length() - ".fx".length()));
                        if (id != null) all.add(id);
                    });
                } catch (IOException e) {
                    Photon.LOGGER.warn("Cannot list the effects in {}", fx, e);
                }
            }
        }
        return all;
    }

    /**
     * The root of an effect file brought up to the current layout, as a copy. The layout has not changed since
     * the first {@code version} ({@code FXProject.VERSION}), so there is nothing to change yet; an effect written by
     * a newer version is read as it is, with a warning.
     */
    public static CompoundTag applyVersionFixes(CompoundTag root) {
        var fixed = root.copy();
        int version = fixed.getIntOr("version", CURRENT_VERSION);
        if (version > CURRENT_VERSION) {
            Photon.LOGGER.warn("Effect written by a newer version ({} > {}), read as it is", version, CURRENT_VERSION);
        }
        return fixed;
    }

    /** Forgets every loaded effect and instance template. */
    public static void clearCache() {
        CACHE.clear();
        GENERATION.incrementAndGet();
        FXInstances.clear();
    }
}
