package com.lowdragmc.photon.client.collision;

import java.util.BitSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Resolved allow / except block inclusion sets, keyed by block-state id. */
public final class BlockFilter {

    /** Bumped whenever tags may have changed, so filters resolved from tags can be rebuilt. */
    private static volatile int tags;

    public static int tagGeneration() {
        return tags;
    }

    public static void tagsChanged() {
        tags++;
    }

    /** Block-state ids to collide with; {@code null} = every block. */
    @Nullable
    private final BitSet only;
    /** Block-state ids to ignore even when {@code only} would match. */
    private final BitSet except;

    private BlockFilter(@Nullable BitSet only, BitSet except) {
        this.only = only;
        this.except = except;
    }

    /** Whether the block a state belongs to passes the filter (allow, then except). */
    public boolean test(BlockState state) {
        int id = Block.getId(state);
        return (only == null || only.get(id)) && !except.get(id);
    }

    /**
     * Builds a filter from {@code only} / {@code except} lists of block ids and {@code #tag} ids, or
     * {@code null} when both are blank (no filtering) — blank entries count as absent.
     */
    @Nullable
    public static BlockFilter of(List<String> only, List<String> except) {
        boolean restricted = hasEntries(only);
        if (!restricted && !hasEntries(except)) return null;
        return new BlockFilter(restricted ? resolve(only) : null, resolve(except));
    }

    public static boolean hasEntries(List<String> entries) {
        for (String entry : entries) {
            if (entry != null && !entry.isBlank()) return true;
        }
        return false;
    }

    private static BitSet resolve(List<String> entries) {
        var set = new BitSet();
        for (String entry : entries) {
            if (entry == null) continue;
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            if (entry.startsWith("#")) {
                var tagId = Identifier.tryParse(entry.substring(1));
                if (tagId == null) continue;
                BuiltInRegistries.BLOCK.getTagOrEmpty(TagKey.create(Registries.BLOCK, tagId))
                        .forEach(holder -> mark(set, holder.value()));
            } else {
                var id = Identifier.tryParse(entry);
                if (id != null) BuiltInRegistries.BLOCK.getOptional(id).ifPresent(block -> mark(set, block));
            }
        }
        return set;
    }

    private static void mark(BitSet set, Block block) {
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            set.set(Block.getId(state));
        }
    }
}
