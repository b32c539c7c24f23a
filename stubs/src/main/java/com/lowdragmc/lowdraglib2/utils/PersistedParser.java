// Stand-in for the maker library's persisted-field parser: reflective NBT (de)serialisation of annotated fields.
package com.lowdragmc.lowdraglib2.utils;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ReadOnlyManaged;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.util.INBTSerializable;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3i;
import org.joml.Vector4f;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import com.lowdragmc.lowdraglib2.editor.resource.IResourcePath;

import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Saves the non-static, non-transient fields annotated {@link Persisted} or {@link Configurable} of an object
 * (superclass fields first) into a compound, under {@link Persisted#key()} or the field name, and reads them
 * back. Supported values: primitives and their boxes, String, enums (by name), Identifier, UUID and
 * IResourcePath (as text),
 * tags (copied), JOML Vector2f/3f/3i/4f, Quaternionf and HDRColor (lists of components), {@link INBTSerializable},
 * {@link IPersistedSerializable}, lists/sets and arrays of supported values, and — for a field marked
 * {@code subPersisted} (or {@code subConfigurable}) — any object, as a compound of its own persisted fields.
 * A field marked {@link ReadOnlyManaged} is converted by the owner's named methods instead. A field that
 * cannot be written or read is logged and skipped; the others still go through.
 */
public final class PersistedParser {
    /** Returned by {@link #read} when the field is to be left as it is. */
    private static final Object KEEP = new Object();

    private record Entry(Field field, String key, boolean sub, @Nullable ReadOnlyManaged managed) {}

    private static final ClassValue<List<Entry>> ENTRIES = new ClassValue<>() {
        @Override
        protected List<Entry> computeValue(Class<?> type) {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) chain.addFirst(c);
            List<Entry> entries = new ArrayList<>();
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    String key = persistedKey(field);
                    if (key == null) continue;
                    field.setAccessible(true);
                    Persisted persisted = field.getAnnotation(Persisted.class);
                    Configurable configurable = field.getAnnotation(Configurable.class);
                    boolean sub = persisted != null && persisted.subPersisted()
                            || configurable != null && configurable.subConfigurable();
                    entries.add(new Entry(field, key, sub, field.getAnnotation(ReadOnlyManaged.class)));
                }
            }
            return List.copyOf(entries);
        }
    };

    private PersistedParser() {}

    /** The key the field is saved under, or null when the field is not persisted. */
    @Nullable
    public static String persistedKey(Field field) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) return null;
        Persisted persisted = field.getAnnotation(Persisted.class);
        if (persisted != null) return persisted.key().isEmpty() ? field.getName() : persisted.key();
        return field.isAnnotationPresent(Configurable.class) ? field.getName() : null;
    }

    /**
     * Whether the field's own keys are written straight into the owner's compound instead of under its key. This
     * parser writes every field under its key, so none is.
     */
    public static boolean isPersistedFlat(Field field) {
        return false;
    }

    // ---- writing ----

    /** How a family of types the parser does not know is written and read, e.g. an interface with several implementations. */
    private record Accessor<T>(Class<T> base, Function<T, Tag> writer, Function<Tag, T> reader) {}

    private static final List<Accessor<?>> ACCESSORS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Registers how values of {@code base} (and its subtypes) are written and read; a reader may throw on bad data. */
    public static <T> void registerType(Class<T> base, Function<T, Tag> writer, Function<Tag, T> reader) {
        ACCESSORS.add(new Accessor<>(base, writer, reader));
    }

    @Nullable
    private static Accessor<?> accessor(Class<?> type) {
        for (Accessor<?> accessor : ACCESSORS) if (accessor.base().isAssignableFrom(type)) return accessor;
        return null;
    }

    public static CompoundTag serializeNBT(Object owner, HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        for (Entry entry : ENTRIES.get(owner.getClass())) {
            try {
                Object value = entry.field.get(owner);
                if (value == null) continue;
                Tag written = entry.managed != null
                        ? (Tag) invoke(owner, entry.field.getDeclaringClass(), entry.managed.serializeMethod(), value)
                        : write(value, entry.field.getGenericType(), entry.sub, provider);
                if (written != null) tag.put(entry.key, written);
            } catch (Exception e) {
                LDLib2.LOGGER.warn("Cannot write persisted field {} of {}: {}", describe(entry.field), owner.getClass().getName(), message(e));
            }
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static Tag write(Object value, Type type, boolean sub, HolderLookup.Provider provider) {
        var accessor = (Accessor<Object>) accessor(value.getClass());
        if (accessor != null) return accessor.writer().apply(value);
        return switch (value) {
            case Boolean b -> ByteTag.valueOf(b);
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            case Double d -> DoubleTag.valueOf(d);
            case String s -> StringTag.valueOf(s);
            case Enum<?> e -> StringTag.valueOf(e.name());
            case Identifier id -> StringTag.valueOf(id.toString());
            case IResourcePath path -> StringTag.valueOf(path.getPathWithType());
            case UUID uuid -> StringTag.valueOf(uuid.toString());
            case Tag tag -> tag.copy();
            case Vector2f v -> floats(v.x, v.y);
            case Vector3f v -> floats(v.x, v.y, v.z);
            case Vector4f v -> floats(v.x, v.y, v.z, v.w);
            case Quaternionf q -> floats(q.x, q.y, q.z, q.w);
            case HDRColor c -> floats(c.r(), c.g(), c.b(), c.a(), c.intensity());
            case Vector3i v -> new ListTag(List.of(IntTag.valueOf(v.x), IntTag.valueOf(v.y), IntTag.valueOf(v.z)));
            case INBTSerializable<?> serializable -> serializable.serializeNBT(provider);
            case IPersistedSerializable serializable -> serializable.serializeNBT(provider);
            case Collection<?> collection -> {
                Type element = elementType(type);
                ListTag list = new ListTag();
                for (Object item : collection) if (item != null) list.add(write(item, element, sub, provider));
                yield list;
            }
            default -> {
                if (value.getClass().isArray()) {
                    Type element = elementType(type.equals(Object.class) ? value.getClass() : type);
                    ListTag list = new ListTag();
                    for (int i = 0, n = Array.getLength(value); i < n; i++) {
                        Object item = Array.get(value, i);
                        if (item != null) list.add(write(item, element, sub, provider));
                    }
                    yield list;
                }
                if (sub) yield serializeNBT(value, provider);
                throw new IllegalArgumentException("unsupported type " + value.getClass().getName());
            }
        };
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    // ---- reading ----

    public static void deserializeNBT(CompoundTag tag, Object owner, HolderLookup.Provider provider) {
        for (Entry entry : ENTRIES.get(owner.getClass())) {
            Tag stored = tag.get(entry.key);
            if (stored == null) continue;
            Field field = entry.field;
            try {
                Object current = field.get(owner);
                Object value = entry.managed != null
                        ? invoke(owner, field.getDeclaringClass(), entry.managed.deserializeMethod(), stored)
                        : read(stored, field.getGenericType(), current, Modifier.isFinal(field.getModifiers()), entry.sub, provider);
                if (value == KEEP || value == current) continue;
                if (Modifier.isFinal(field.getModifiers())) {
                    if (!immutable(field.getType())) {
                        LDLib2.LOGGER.warn("Cannot replace final persisted field {}", describe(field));
                    }
                    continue;
                }
                if (value == null && field.getType().isPrimitive()) continue;
                field.set(owner, value);
            } catch (Exception e) {
                LDLib2.LOGGER.warn("Cannot read persisted field {} of {} from {}: {}", describe(field), owner.getClass().getName(), stored, message(e));
            }
        }
    }

    /**
     * The value for a stored tag: {@code current} itself when it was read in place, a new value, or
     * {@link #KEEP}. {@code fin}: the value sits in a final field. Throws on data that does not fit.
     */
    private static Object read(Tag tag, Type type, @Nullable Object current, boolean fin, boolean sub,
                               HolderLookup.Provider provider)
            throws ReflectiveOperationException {
        Class<?> raw = box(rawClass(type));
        if (raw == Object.class && current != null) raw = current.getClass();
        if (raw == Object.class) {
            return tag instanceof StringTag s ? s.value() : tag instanceof NumericTag n ? n.getAsNumber() : tag.copy();
        }
        if (raw == Boolean.class) return number(tag).doubleValue() != 0;
        if (raw == Byte.class) return number(tag).byteValue();
        if (raw == Short.class) return number(tag).shortValue();
        if (raw == Integer.class) return number(tag).intValue();
        if (raw == Long.class) return number(tag).longValue();
        if (raw == Float.class) return number(tag).floatValue();
        if (raw == Double.class) return number(tag).doubleValue();
        if (raw == String.class) return text(tag);
        if (raw.isEnum()) {
            String name = text(tag);
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) return constant;
            }
            LDLib2.LOGGER.warn("Unknown {} constant '{}'; value left unchanged", raw.getSimpleName(), name);
            return KEEP;
        }
        if (raw == Identifier.class) return Identifier.parse(text(tag));
        if (raw == IResourcePath.class) return IResourcePath.parse(text(tag));
        if (raw == UUID.class) return UUID.fromString(text(tag));
        if (Tag.class.isAssignableFrom(raw)) {
            if (!raw.isInstance(tag)) throw new IllegalArgumentException("expected a " + raw.getSimpleName());
            return tag.copy();
        }
        // vectors are set in place only in a final field; otherwise a new one replaces the old
        if (raw == Vector2f.class) {
            double[] d = components(tag, 2);
            var v = fin && current instanceof Vector2f old ? old : new Vector2f();
            return v.set((float) d[0], (float) d[1]);
        }
        if (raw == Vector3f.class) {
            double[] d = components(tag, 3);
            var v = fin && current instanceof Vector3f old ? old : new Vector3f();
            return v.set((float) d[0], (float) d[1], (float) d[2]);
        }
        if (raw == Vector4f.class) {
            double[] d = components(tag, 4);
            var v = fin && current instanceof Vector4f old ? old : new Vector4f();
            return v.set((float) d[0], (float) d[1], (float) d[2], (float) d[3]);
        }
        if (raw == Quaternionf.class) {
            double[] d = components(tag, 4);
            var q = fin && current instanceof Quaternionf old ? old : new Quaternionf();
            return q.set((float) d[0], (float) d[1], (float) d[2], (float) d[3]);
        }
        if (raw == HDRColor.class) {
            double[] d = components(tag, 5);
            return new HDRColor((float) d[0], (float) d[1], (float) d[2], (float) d[3], (float) d[4]);
        }
        if (raw == Vector3i.class) {
            double[] d = components(tag, 3);
            var v = fin && current instanceof Vector3i old ? old : new Vector3i();
            return v.set((int) d[0], (int) d[1], (int) d[2]);
        }
        var accessor = accessor(raw);
        if (accessor != null) return accessor.reader().apply(tag);
        if (current instanceof INBTSerializable<?> || current == null && INBTSerializable.class.isAssignableFrom(raw)) {
            @SuppressWarnings("unchecked")
            var target = (INBTSerializable<Tag>) (current != null ? current : construct(raw));
            target.deserializeNBT(provider, tag);
            return target;
        }
        if (current instanceof IPersistedSerializable || current == null && IPersistedSerializable.class.isAssignableFrom(raw)) {
            var target = (IPersistedSerializable) (current != null ? current : construct(raw));
            target.deserializeNBT(provider, compound(tag));
            return target;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            if (!(tag instanceof ListTag list)) throw new IllegalArgumentException("expected a list");
            Type element = elementType(type);
            List<Object> items = new ArrayList<>(list.size());
            for (Tag item : list) {
                Object value = read(item, element, null, false, sub, provider);
                if (value != KEEP) items.add(value);
            }
            @SuppressWarnings("unchecked")
            Collection<Object> target = (Collection<Object>) current;
            if (target != null) {
                try {
                    target.clear();
                    target.addAll(items);
                    return target;
                } catch (UnsupportedOperationException e) {
                    // an unmodifiable collection: replaced by a new one below
                }
            }
            target = newCollection(raw);
            target.addAll(items);
            return target;
        }
        if (raw.isArray()) {
            if (!(tag instanceof ListTag list)) throw new IllegalArgumentException("expected a list");
            Type element = elementType(type);
            // filled in place only in a final field of the same length
            Object array = fin && current != null && Array.getLength(current) == list.size()
                    ? current : Array.newInstance(raw.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Object old = array == current ? Array.get(current, i) : null;
                Object value = read(list.get(i), element, old, false, sub, provider);
                if (value != KEEP && !(value == null && raw.getComponentType().isPrimitive())) Array.set(array, i, value);
            }
            return array;
        }
        if (sub) {
            Object target = current != null ? current : construct(raw);
            deserializeNBT(compound(tag), target, provider);
            return target;
        }
        throw new IllegalArgumentException("unsupported type " + raw.getName());
    }

    private static NumericTag number(Tag tag) {
        if (tag instanceof NumericTag number) return number;
        throw new IllegalArgumentException("expected a number");
    }

    private static String text(Tag tag) {
        return tag.asString().orElseThrow(() -> new IllegalArgumentException("expected a string"));
    }

    private static CompoundTag compound(Tag tag) {
        if (tag instanceof CompoundTag compound) return compound;
        throw new IllegalArgumentException("expected a compound");
    }

    private static double[] components(Tag tag, int count) {
        if (!(tag instanceof ListTag list) || list.size() != count) {
            throw new IllegalArgumentException("expected a list of " + count + " numbers");
        }
        double[] values = new double[count];
        for (int i = 0; i < count; i++) values[i] = number(list.get(i)).doubleValue();
        return values;
    }

    private static Collection<Object> newCollection(Class<?> raw) throws ReflectiveOperationException {
        if (raw.isAssignableFrom(ArrayList.class)) return new ArrayList<>();
        if (raw.isAssignableFrom(LinkedHashSet.class)) return new LinkedHashSet<>();
        if (raw.isAssignableFrom(TreeSet.class)) return new TreeSet<>();
        @SuppressWarnings("unchecked")
        Collection<Object> made = (Collection<Object>) construct(raw);
        return made;
    }

    /** A new instance made with the (possibly private) no-argument constructor. */
    private static Object construct(Class<?> type) throws ReflectiveOperationException {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalArgumentException("cannot create an instance of abstract " + type.getName());
        }
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    // ---- helpers ----

    /** Calls the one-argument method {@code name} of {@code declaring} (or a superclass) on the owner. */
    private static Object invoke(Object owner, Class<?> declaring, String name, Object argument) throws ReflectiveOperationException {
        for (Class<?> type = declaring; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1
                        || !box(method.getParameterTypes()[0]).isInstance(argument)) continue;
                method.setAccessible(true);
                try {
                    return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : owner, argument);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception cause ? new ReflectiveOperationException(name + ": " + message(cause), cause) : e;
                }
            }
        }
        throw new NoSuchMethodException(declaring.getName() + "." + name + "(" + argument.getClass().getSimpleName() + ")");
    }

    private static Type elementType(Type type) {
        if (type instanceof ParameterizedType p && p.getActualTypeArguments().length == 1) return p.getActualTypeArguments()[0];
        if (type instanceof GenericArrayType a) return a.getGenericComponentType();
        if (type instanceof Class<?> c && c.isArray()) return c.getComponentType();
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        return switch (type) {
            case Class<?> c -> c;
            case ParameterizedType p -> rawClass(p.getRawType());
            case GenericArrayType a -> rawClass(a.getGenericComponentType()).arrayType();
            case WildcardType w -> rawClass(w.getUpperBounds()[0]);
            case TypeVariable<?> v -> rawClass(v.getBounds()[0]);
            default -> Object.class;
        };
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    /** Values that can only be replaced, never filled in place: a final field of these is skipped quietly. */
    private static boolean immutable(Class<?> type) {
        Class<?> boxed = box(type);
        return type.isPrimitive() || Number.class.isAssignableFrom(boxed) || boxed == Boolean.class
                || boxed == String.class || type.isEnum() || type == Identifier.class || type == UUID.class;
    }

    private static String describe(Field field) {
        return field.getDeclaringClass().getSimpleName() + "." + field.getName();
    }

    private static String message(Throwable e) {
        return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
    }
}
