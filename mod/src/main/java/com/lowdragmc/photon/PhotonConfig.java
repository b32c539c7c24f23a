package com.lowdragmc.photon;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client config, registered by {@link Photon}; values are read with {@code get()}.
 */
public class PhotonConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final PhotonConfig INSTANCE = new PhotonConfig(BUILDER);
    public static final ModConfigSpec CONFIG_SPEC = BUILDER.build();

    public final ModConfigSpec.IntValue collisionSectionCacheLimit;
    public final ModConfigSpec.BooleanValue parallelBake;

    private PhotonConfig(ModConfigSpec.Builder builder) {
        builder.push("collision");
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
        builder.pop();
    }
}
