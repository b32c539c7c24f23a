package com.lowdragmc.photon.uitest;

import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.photon.PhotonConfig;
import com.lowdragmc.photon.client.compat.iris.IrisBridge;
import com.lowdragmc.photon.client.compat.iris.IrisCompat;
import com.lowdragmc.photon.client.light.ShadowMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Settings a scenario changes for its run (config values, game options, the shader pack), each set through here so
 * {@link #restore()} puts back what the run found.
 */
final class LightTestConfig {
    /** The value each changed setting had before the run first changed it, newest first. */
    private static final Map<Object, Runnable> UNDO = new IdentityHashMap<>();
    private static final Deque<Runnable> ORDER = new ArrayDeque<>();
    @Nullable
    private static IrisBridge.ShaderPackSelection packBefore;

    private LightTestConfig() {}

    static <T> void set(ModConfigSpec.ConfigValue<T> value, T v) {
        remember(value, value.get(), value::set);
        value.set(v);
    }

    static <T> void set(OptionInstance<T> option, T v) {
        remember(option, option.get(), option::set);
        option.set(v);
    }

    private static <T> void remember(Object key, T before, java.util.function.Consumer<T> put) {
        if (UNDO.containsKey(key)) return;
        Runnable undo = () -> put.accept(before);
        UNDO.put(key, undo);
        ORDER.push(undo);
    }

    /** Puts every setting changed since the last restore back, the latest change first. */
    static void restore() {
        while (!ORDER.isEmpty()) ORDER.pop().run();
        UNDO.clear();
        if (packBefore != null) {
            IrisCompat.selectShaderPack(packBefore);
            packBefore = null;
        }
    }

    /** The light settings the volumetric scenarios are measured with: lights on, voxel shadows, full resolution. */
    static void volumetricDefaults() {
        set(PhotonConfig.INSTANCE.dynamicLights, true);
        set(PhotonConfig.INSTANCE.lightShadowMode, ShadowMode.VOXEL);
        set(PhotonConfig.INSTANCE.lightSoftShadows, true);
        set(PhotonConfig.INSTANCE.lightResolution, 1.0);
    }

    private static File shaderPacks() {
        return new File(Minecraft.getInstance().gameDirectory, "shaderpacks");
    }

    /** Whether the shader pack's zip is in the game's shaderpacks folder. */
    static boolean hasShaderPack(String zip) {
        return new File(shaderPacks(), zip).isFile();
    }

    /** Says that a pack the scenario compares under is not here; a missing pack is reported, not failed. */
    static void missingShaderPack(TestContext ctx, String zip) {
        ctx.log("shader pack " + zip + " is not in " + shaderPacks() + ": skipped");
    }

    /** Selects a shader pack through the shader-pack mod (null: none), remembering the selection to restore. */
    static void selectShaderPack(@Nullable String zip) {
        if (packBefore == null) packBefore = IrisCompat.shaderPackSelection();
        IrisCompat.selectShaderPack(new IrisBridge.ShaderPackSelection(zip, zip != null));
    }
}
