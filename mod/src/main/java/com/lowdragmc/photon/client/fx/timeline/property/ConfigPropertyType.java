/*
 * Drives a numeric or on/off config field of a target object by reflection, reaching it through a
 * dotted path of field names. The of method walks the annotated fields of an object, nested
 * objects included, and returns one type per field it can animate. create reads the current value
 * through the same path to give a starting value. apply walks the path again and writes the
 * sampled value, converting it to the field's primitive type. Fields are looked up in the object's
 * class and then in its superclasses each time, and made accessible on the way.
 */
package com.lowdragmc.photon.client.fx.timeline.property;

import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.photon.client.fx.timeline.AnimatedProperty;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A property type that animates a config field of its target, named by the field's stored key: the dotted path
 * of field names from the object (for example {@code config.maxParticles}). Its key is {@code config:<storeKey>}.
 */
public record ConfigPropertyType(String storeKey) implements PropertyType {
    public static final String PREFIX = "config:";

    @Override
    public String key() { return PREFIX + storeKey; }

    @Override
    public void apply(IFXObject target, float[] value) {
        Object owner = target;
        String[] path = storeKey.split("\\.");
        try {
            // Every step but the last reads an object out of the step before it. A missing field
            // or a null value along the path leaves owner null.
            for (int i = 0; i < path.length - 1 && owner != null; i++) owner = read(owner, path[i]);
            // For "config.maxParticles", owner is target.config at this point, and the field
            // maxParticles is looked up on that object's class.
            Field field = owner == null ? null : field(owner.getClass(), path[path.length - 1]);
            // A path that no longer resolves is skipped without any error.
            if (field == null) return;
            Class<?> type = field.getType();
            // Only the first channel is used.
            float v = value[0];
            if (type == float.class) field.setFloat(owner, v);
            else if (type == int.class) field.setInt(owner, Math.round(v));
            else if (type == double.class) field.setDouble(owner, v);
            else if (type == long.class) field.setLong(owner, Math.round(v));
            else if (type == boolean.class) field.setBoolean(owner, v >= 0.5f);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot animate " + storeKey, e);
        }
    }

    /** A property of this field, starting from the target's current value. */
    public AnimatedProperty create(IFXObject target) {
        float[] value = {current(target)};
        return new AnimatedProperty(this, value, AnimatedProperty.seedChannels(value), -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    private float current(IFXObject target) {
        Object owner = target;
        try {
            for (String name : storeKey.split("\\.")) owner = owner == null ? null : read(owner, name);
        } catch (IllegalAccessException e) {
            return 0;
        }
        // A true boolean reads as 1 and a false one as 0. An unreadable path, or a value that is
        // neither a number nor a boolean, also reads as 0.
        return owner instanceof Number number ? number.floatValue() : owner instanceof Boolean flag && flag ? 1 : 0;
    }

    /** The animatable config fields of an object: its numeric and switch {@link Configurable} fields, nested groups included. */
    public static List<ConfigPropertyType> of(IFXObject target) {
        var found = new ArrayList<ConfigPropertyType>();
        collect(target, "", found, 0);
        return found;
    }

    private static void collect(Object owner, String prefix, List<ConfigPropertyType> found, int depth) {
        // The root object is depth 0, so at most five levels of nesting are searched. This also
        // stops self-referencing objects from recursing forever.
        if (depth > 4) return;
        // The loop climbs the superclasses so that inherited annotated fields are found too.
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getAnnotation(Configurable.class) == null || Modifier.isStatic(field.getModifiers())) continue;
                Class<?> fieldType = field.getType();
                String path = prefix + field.getName();
                if (fieldType == float.class || fieldType == int.class || fieldType == double.class || fieldType == long.class
                        || fieldType == boolean.class) {
                    found.add(new ConfigPropertyType(path));
                } else if (!fieldType.isPrimitive() && !fieldType.isEnum() && fieldType != String.class) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(owner);
                        if (value != null) collect(value, path + ".", found, depth + 1);
                    } catch (IllegalAccessException | RuntimeException ignored) {
                        // a field that cannot be read has nothing to animate
                    }
                }
            }
        }
    }

    @Nullable
    private static Object read(Object owner, String name) throws IllegalAccessException {
        Field field = field(owner.getClass(), name);
        return field == null ? null : field.get(owner);
    }

    @Nullable
    private static Field field(Class<?> type, String name) {
        // The most derived class is searched first, so a field that hides one of the same name in
        // a superclass wins.
        for (; type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
