package com.lowdragmc.photon.client.fx.instance;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Decides which parts of a baked effect the record captures and how it captures them.
 * Identity-like paths (object ids, the tree links, the version) are excluded; some
 * subtrees are compared as wholes.
 */
public final class InstanceDiffRules implements NbtPatch.Rules {

    /** The transform fields. */
    public static final List<String> POSITION = List.of(InstanceTags.TRANSFORM, "localPosition");
    public static final List<String> ROTATION = List.of(InstanceTags.TRANSFORM, "localRotation");
    public static final List<String> SCALE = List.of(InstanceTags.TRANSFORM, "localScale");

    /** The on/off marker of a feature compound. */
    public static final String ENABLE = "_enable";

    /** Subtrees owned by identity. */
    private static final Set<List<String>> STRUCTURE = Set.of(
            List.of(InstanceTags.TRANSFORM, InstanceTags.ID),
            List.of(InstanceTags.TRANSFORM, InstanceTags.PARENT),
            List.of(InstanceTags.TRANSFORM, InstanceTags.CHILDREN),
            List.of(InstanceTags.VERSION));

    /** Excluded on an instance object. */
    private static final Set<List<String>> NESTED_INSTANCE = Set.of(
            List.of(InstanceTags.FX),
            List.of(InstanceTags.OVERRIDES),
            List.of(InstanceTags.TIMELINE));

    /**
     * Object types whose named data field is a reference: when it changes, the whole
     * compound is treated as replaced.
     */
    private static final Map<String, String> REFERENCES = Map.of(
            "ui_resource_material", "resourcePath",
            "resource_mesh", "resourcePath",
            "shader_graph", "graphPath",
            "custom_shader", "shaderLocation");

    private final boolean instance;
    private final Set<List<String>> skipped;

    public InstanceDiffRules(String type, Set<List<String>> skipped) {
        this.instance = InstanceTags.INSTANCE_TYPE.equals(type);
        this.skipped = skipped;
    }

    /** Rules for an object of the given type, with nothing extra skipped. */
    public static InstanceDiffRules of(String type) {
        return new InstanceDiffRules(type, Set.of());
    }

    @Override
    public boolean excluded(List<String> path) {
        return STRUCTURE.contains(path)
                || instance && NESTED_INSTANCE.contains(path)
                || skipped.contains(path);
    }

    /**
     * False when the path or any of its prefixes is excluded, or when the path leads
     * into a structure path.
     */
    public boolean accepts(List<String> path) {
        for (int i = 1; i <= path.size(); i++) {
            if (excluded(path.subList(0, i))) {
                return false;
            }
        }
        for (List<String> structure : STRUCTURE) {
            if (structure.size() > path.size() && structure.subList(0, path.size()).equals(path)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean atomic(List<String> path, Tag from, Tag to) {
        if (ROTATION.equals(path)) {
            return true;
        }
        if (from instanceof CompoundTag a && to instanceof CompoundTag b) {
            // A type change is always whole.
            if (a.getString(InstanceTags.TYPE).isPresent() && b.getString(InstanceTags.TYPE).isPresent()
                    && !a.getStringOr(InstanceTags.TYPE, "").equals(b.getStringOr(InstanceTags.TYPE, ""))) {
                return true;
            }
            var key = REFERENCES.get(a.getStringOr(InstanceTags.TYPE, ""));
            if (key != null && !Objects.equals(
                    a.getCompoundOrEmpty(InstanceTags.DATA).get(key),
                    b.getCompoundOrEmpty(InstanceTags.DATA).get(key))) {
                return true;
            }
            // A toggled `_enable` replaces the whole compound.
            if (a.contains(ENABLE) && b.contains(ENABLE)
                    && a.getBooleanOr(ENABLE, false) != b.getBooleanOr(ENABLE, false)) {
                return true;
            }
        }
        return false;
    }
}
