package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.instance.InstanceBaker;
import com.lowdragmc.photon.client.fx.instance.InstanceTemplates;
import com.lowdragmc.photon.client.gameobject.IFXObject;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The shared-template cache used by {@code FXInstanceObject} baking. Binds {@link InstanceTemplates} to the client IO
 * layer, the pre-read store and the FXObject wrapper format.
 */
@OnlyIn(Dist.CLIENT)
public final class FXInstances {

    private record Prefetched(CompoundTag fxData, int generation) {
    }

    private static final Map<Identifier, Prefetched> PREFETCHED = new ConcurrentHashMap<>();
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private static final InstanceTemplates TEMPLATES = new InstanceTemplates(FXInstances::read, FXInstances::canonical, FXInstances::report);

    private FXInstances() {
    }

    public static InstanceTemplates templates() {
        return TEMPLATES;
    }

    /**
     * Bakes an instance's templates, reporting every problem found, once, under the file that contains it.
     */
    public static InstanceBaker.Result bake(Collection<Identifier> as, CompoundTag fxData) {
        var result = TEMPLATES.bake(as, fxData);
        var named = as.isEmpty() ? "" : as.iterator().next() + ": ";
        result.problems().forEach(problem -> report(named + problem));
        return result;
    }

    /**
     * Reads the fxData of every source an fx references, transitively, so that a later template build can take it
     * from the pre-read store instead of reading it. The pre-read fxData lives exactly one generation.
     */
    public static void prefetchSources(CompoundTag fxRoot) {
        var generation = FXHelper.generation();
        var queue = new ArrayDeque<>(InstanceBaker.directSources(fxRoot.getCompoundOrEmpty("fxData")));
        var seen = new HashSet<Identifier>();
        while (!queue.isEmpty()) {
            var id = queue.poll();
            if (!seen.add(id)) continue;
            // An id already holding its template needs no re-read.
            if (TEMPLATES.cached(id) != null) continue;
            var prefetched = PREFETCHED.get(id);
            // Already read in this generation: nothing left to do for it.
            if (prefetched != null && prefetched.generation() == generation) {
            // Not yet read: the read runs here.
            } else {
                var tag = FXHelper.readTag(id);
                var fxData = tag == null ? null : tag.getCompound("fxData").orElse(null);
                if (fxData == null) continue;
                PREFETCHED.put(id, new Prefetched(fxData, generation));
                queue.addAll(InstanceBaker.directSources(fxData));
            }
        }
    }

    static Set<Identifier> invalidate(Collection<Identifier> ids) {
        ids.forEach(PREFETCHED::remove);
        return TEMPLATES.invalidate(ids);
    }

    static void clear() {
        TEMPLATES.clear();
        PREFETCHED.clear();
        REPORTED.clear();
    }

    @Nullable
    private static CompoundTag read(Identifier id) {
        var prefetched = PREFETCHED.remove(id);
        if (prefetched != null && prefetched.generation() == FXHelper.generation()) {
            return prefetched.fxData();
        }
        var tag = FXHelper.readTag(id);
        return tag == null ? null : tag.getCompound("fxData").orElse(null);
    }

    /**
     * Normalizes an object's wrapper tag through an IFXObject deserialize/serialize round trip; falls back to the
     * input tag if it cannot be read back.
     */
    private static CompoundTag canonical(CompoundTag object) {
        try {
            var read = IFXObject.deserializeWrapper(object);
            var written = read == null ? null : read.serializeWrapper();
            return written == null ? object : written;
        } catch (Exception e) {
            report("an object of type '" + object.getStringOr("type", "") + "' could not be read back: " + e);
            return object;
        }
    }

    private static void report(String problem) {
        if (REPORTED.add(problem)) Photon.LOGGER.warn("[fx instance] {}", problem);
    }
}
