package com.lowdragmc.photon.uitest;

import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import net.minecraft.client.OptionInstance;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Settings a scenario changes (Photon's config values, the game's options), each remembered the first time it is
 * set so that {@link #restore()} puts every one back as it was.
 */
final class LightTestConfig {
    /** The first value of each setting changed, to put back; the latest change first. */
    private static final Map<Object, Runnable> SAVED = new IdentityHashMap<>();
    private static final Deque<Runnable> UNDO = new ArrayDeque<>();

    private LightTestConfig() {}

    static <T> void set(ModConfigSpec.ConfigValue<T> value, T v) {
        remember(value, value.get(), value::set);
        value.set(v);
    }

    static <T> void set(OptionInstance<T> option, T v) {
        remember(option, option.get(), option::set);
        option.set(v);
    }

    private static <T> void remember(Object setting, T old, java.util.function.Consumer<T> put) {
        if (SAVED.containsKey(setting)) return;
        Runnable undo = () -> put.accept(old);
        SAVED.put(setting, undo);
        UNDO.push(undo);
    }

    /** Puts every changed setting back, the latest first. */
    static void restore() {
        while (!UNDO.isEmpty()) UNDO.pop().run();
        SAVED.clear();
    }

    /** Selects a shader pack of the shader-pack mod (null: none); without that mod there is none to select. */
    static void selectShaderPack(@Nullable String zip) {
        if (!IrisCompat.isModInstalled()) {
            if (zip != null) throw new IllegalStateException("No shader-pack mod to select " + zip + " with");
            return;
        }
        throw new UnsupportedOperationException("Selecting a shader pack needs the shader-pack mod's API, which is not here");
    }
}
