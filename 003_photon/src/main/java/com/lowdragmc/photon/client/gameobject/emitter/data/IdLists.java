/*
 * Builds searchable text-entry configurators for block and entity ids, and converts id lists to
 * and from NBT. blockEntry and entityEntry each gather candidates from a built-in registry and
 * pass them to search, which filters them by substring on every query. serialize and deserialize
 * mirror each other, with empty strings standing in for null or unreadable entries.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.SearchComponentConfigurator;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;

/**
 * Searchable block / entity id entries. Candidates are the registry's tag ids (prefixed
 * with `#`) and its keys, sorted. The entry shows `---` while its value is empty.
 */
final class IdLists {

    private IdLists() {}

    static Configurator blockEntry(Supplier<String> backingEntry, Consumer<String> setEntry) {
        // The candidate list is built once, when the entry is created, so registry contents added
        // later are not offered.
        return search("block", backingEntry, setEntry,
                candidates(BuiltInRegistries.BLOCK));
    }

    static Configurator entityEntry(Supplier<String> backingEntry, Consumer<String> setEntry) {
        return search("entity", backingEntry, setEntry,
                candidates(BuiltInRegistries.ENTITY_TYPE));
    }

    /**
     * `#tag` ids and registry keys, sorted alphabetically.
     */
    private static List<String> candidates(Registry<?> registry) {
        var result = new ArrayList<String>();
        // After sorting, tag ids lead the list because '#' orders before the digits and lowercase
        // letters that registry ids start with, e.g. "#minecraft:logs" precedes "minecraft:stone".
        registry.listTagIds().forEach(tag -> result.add("#" + tag.location()));
        // Full namespaced id.
        registry.keySet().forEach(id -> result.add(id.toString()));
        result.sort(String::compareTo);
        return result;
    }

    private static Configurator search(String name, Supplier<String> backingEntry,
                                       Consumer<String> setEntry, List<String> candidates) {
        return new SearchComponentConfigurator<>(name, backingEntry, setEntry, "", true,
                (word, handler) -> {
                    // Only the query is lowercased, so "Stone" becomes "stone" and matches
                    // "minecraft:stone".
                    var lower = word.toLowerCase(Locale.ROOT);
                    for (var candidate : candidates) {
                        // Stop early when the search is cancelled.
                        if (Thread.currentThread().isInterrupted()) return;
                        if (candidate.contains(lower)) {
                            handler.accept(candidate);
                        }
                    }
                },
                s -> s,
                UIElementProvider.text(s -> Component.literal(s == null || s.isEmpty() ? "---" : s)));
    }

    /** Persistence: a `ListTag` of `StringTag` entries (null entries are stored as empty strings). */
    static ListTag serialize(List<String> entries) {
        var tag = new ListTag();
        for (var entry : entries) {
            // A null entry comes back from deserialize as "", not null.
            tag.add(StringTag.valueOf(entry == null ? "" : entry));
        }
        return tag;
    }

    static List<String> deserialize(ListTag tag) {
        var result = new ArrayList<String>();
        for (var element : tag) {
            // Elements that hold no string value read back as "".
            result.add(element.asString().orElse(""));
        }
        return result;
    }
}
