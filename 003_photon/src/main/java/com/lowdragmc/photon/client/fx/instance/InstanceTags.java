package com.lowdragmc.photon.client.fx.instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The NBT keys of an effect file and helpers to read and write them.
 */
public final class InstanceTags {

    /** The object array. */
    public static final String OBJECTS = "fxObjects";
    /** An effect file's timeline. */
    public static final String TIMELINE = "timeline";

    /** An object's type id. */
    public static final String TYPE = "type";
    /** An object's parameters. */
    public static final String DATA = "data";
    /** Inside {@link #DATA}: the transform and tree links. */
    public static final String TRANSFORM = "transform";

    public static final String ID = "id";
    public static final String PARENT = "_parentId";
    public static final String CHILDREN = "_childrenId";
    public static final String NAME = "name";

    /** An effect file's format version. */
    public static final String VERSION = "version";

    /** The type of an instance object. */
    public static final String INSTANCE_TYPE = "fx_instance";
    /** An instance's base effect reference. */
    public static final String FX = "fx";
    /** An instance's modification record. */
    public static final String OVERRIDES = "overrides";

    private InstanceTags() {
    }

    /** The object array, as compounds; non-compound elements are skipped. */
    public static List<CompoundTag> objects(CompoundTag fxData) {
        var list = fxData.getListOrEmpty(OBJECTS);
        var out = new ArrayList<CompoundTag>(list.size());
        for (var element : list) {
            if (element instanceof CompoundTag compound) {
                out.add(compound);
            }
        }
        return out;
    }

    /** An effect data body wrapping an object array and an optional timeline. */
    public static CompoundTag fxData(Collection<CompoundTag> objects, @Nullable CompoundTag timeline) {
        var fxData = new CompoundTag();
        var list = new ListTag();
        list.addAll(objects);
        fxData.put(OBJECTS, list);
        if (timeline != null) {
            fxData.put(TIMELINE, timeline);
        }
        return fxData;
    }

    /** An object's type id, or "" when missing. */
    public static String type(CompoundTag object) {
        return object.getStringOr(TYPE, "");
    }

    public static boolean isInstance(CompoundTag object) {
        return INSTANCE_TYPE.equals(type(object));
    }

    public static CompoundTag data(CompoundTag object) {
        return object.getCompoundOrEmpty(DATA);
    }

    public static CompoundTag transform(CompoundTag object) {
        return data(object).getCompoundOrEmpty(TRANSFORM);
    }

    @Nullable
    public static UUID id(CompoundTag object) {
        return InstanceIds.parse(transform(object).getStringOr(ID, ""));
    }

    /** Null when the parent link is absent or damaged. */
    @Nullable
    public static UUID parent(CompoundTag object) {
        return InstanceIds.parse(transform(object).getStringOr(PARENT, ""));
    }

    public static List<UUID> children(CompoundTag object) {
        var list = transform(object).getListOrEmpty(CHILDREN);
        var out = new ArrayList<UUID>(list.size());
        for (int i = 0; i < list.size(); i++) {
            var id = InstanceIds.parse(list.getStringOr(i, ""));
            if (id != null) {
                out.add(id);
            }
        }
        return out;
    }

    public static void setParent(CompoundTag object, UUID parent) {
        transformOf(object).putString(PARENT, parent.toString());
    }

    public static void setChildren(CompoundTag object, Collection<UUID> children) {
        var list = new ListTag();
        for (var child : children) {
            list.add(StringTag.valueOf(child.toString()));
        }
        transformOf(object).put(CHILDREN, list);
    }

    /** "" when unnamed. */
    public static String name(CompoundTag object) {
        return data(object).getStringOr(NAME, "");
    }

    /** The base this instance refers to, or null when empty or unparseable. */
    @Nullable
    public static Identifier fx(CompoundTag instance) {
        var reference = data(instance).getStringOr(FX, "");
        return reference.isEmpty() ? null : Identifier.tryParse(reference);
    }

    private static CompoundTag transformOf(CompoundTag object) {
        return child(child(object, DATA), TRANSFORM);
    }

    private static CompoundTag child(CompoundTag parent, String key) {
        if (parent.get(key) instanceof CompoundTag child) {
            return child;
        }
        var child = new CompoundTag();
        parent.put(key, child);
        return child;
    }
}
