/*
 * Builds the client config spec once, while the class is being loaded. The static builder is
 * passed to the private constructor, which defines every value in three sections: collision,
 * rendering and dynamic_lights. Only after that is CONFIG_SPEC built from the builder. The fields
 * hold handles whose values are read later with get().
 */
package com.lowdragmc.photon;

import com.lowdragmc.photon.client.light.ShadowMode;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client config, registered by {@link Photon}; values are read with {@code get()}.
 */
public class PhotonConfig {
    /**
     * Shared by the constructor and build(); static fields are set in the order they are written,
     * so the builder must come first.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final PhotonConfig INSTANCE = new PhotonConfig(BUILDER);
    /**
     * Must stay below INSTANCE: built before the constructor ran, the spec would hold no values.
     */
    public static final ModConfigSpec CONFIG_SPEC = BUILDER.build();

    public final ModConfigSpec.IntValue collisionSectionCacheLimit;
    public final ModConfigSpec.BooleanValue parallelBake;
    public final ModConfigSpec.BooleanValue enableBloom;
    public final ModConfigSpec.DoubleValue bloomIntensity;
    public final ModConfigSpec.BooleanValue orderIndependentTransparency;
    public final ModConfigSpec.BooleanValue dynamicLights;
    public final ModConfigSpec.EnumValue<ShadowMode> lightShadowMode;
    public final ModConfigSpec.BooleanValue lightSoftShadows;
    public final ModConfigSpec.IntValue lightShadowedLights;
    public final ModConfigSpec.DoubleValue lightResolution;

    private PhotonConfig(ModConfigSpec.Builder builder) {
        // Each push is closed by a pop before the next section starts, so keys end up as paths
        // such as collision.collisionSectionCacheLimit.
        builder.push("collision");
        // The default is 4096, and the allowed range runs from 64 to 1 << 20, which is 1,048,576
        // sections.
        collisionSectionCacheLimit = builder
                .comment("Cached collision sections per level before idle ones are dropped early.")
                .translation("photon.configuration.collisionSectionCacheLimit")
                .defineInRange("collisionSectionCacheLimit", 4096, 64, 1 << 20);
        builder.pop();
        builder.push("rendering");
        parallelBake = builder
                .comment("Bake heavy frames of effect draws on worker threads.")
                .translation("photon.configuration.parallelBake")
                .define("parallelBake", true);
        enableBloom = builder
                .comment("Let effects that ask for it glow (bloom).")
                .translation("photon.configuration.enableBloom")
                .define("enableBloom", true);
        // Allowed values run from 0 to 1, and the default is 0.7.
        bloomIntensity = builder
                .comment("How strongly bloom adds its glow back onto the frame.")
                .translation("photon.configuration.bloomIntensity")
                .defineInRange("bloomIntensity", 0.7, 0, 1);
        // read by the order-independent transparency of the newer renderer (PhotonOit, not in this build)
        orderIndependentTransparency = builder
                .comment("Blend translucent effects with the game's order-independent transparency when it is on.")
                .translation("photon.configuration.orderIndependentTransparency")
                .define("orderIndependentTransparency", true);
        builder.pop();
        builder.push("dynamic_lights");
        dynamicLights = builder
                .comment("Light the world with the lights of effects.")
                .translation("photon.configuration.dynamicLights")
                .define("dynamicLights", true);
        // Stored in the file by the enum constant's name; the default is SCREEN.
        lightShadowMode = builder
                .comment("How the lights that cast shadows find what blocks them.")
                .translation("photon.configuration.lightShadowMode")
                .defineEnum("lightShadowMode", ShadowMode.SCREEN);
        lightSoftShadows = builder
                .comment("Soften shadow edges by the lights' source radius.")
                .translation("photon.configuration.lightSoftShadows")
                .define("lightSoftShadows", true);
        // Allowed values run from 0 to 64, and the default is 8; at 0 the limit lets no light cast
        // a shadow.
        lightShadowedLights = builder
                .comment("The most lights that cast shadows in one frame; the nearest win.")
                .translation("photon.configuration.lightShadowedLights")
                .defineInRange("lightShadowedLights", 8, 0, 64);
        // Allowed values run from 0.25 to 1, and the default is 0.5, half the frame's size.
        lightResolution = builder
                .comment("The lighting buffer's size as a share of the frame's.")
                .translation("photon.configuration.lightResolution")
                .defineInRange("lightResolution", 0.5, 0.25, 1);
        builder.pop();
    }
}
