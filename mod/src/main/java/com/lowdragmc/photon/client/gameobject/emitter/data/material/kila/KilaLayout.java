package com.lowdragmc.photon.client.gameobject.emitter.data.material.kila;

import java.util.List;

/**
 * What a Kila material compiles to: its shader defines, texture slots, scene samplers and lighting. Equal layouts
 * share pipelines through {@link #key}.
 */
public final class KilaLayout {
    /** A texture slot and the sampler it is bound to. */
    public record Texture(String name, KilaTexture texture) {}

    public final String key;
    public final List<String> defines;
    public final List<Texture> textures;
    public final List<String> sceneSamplers;
    public final boolean lit;

    KilaLayout(List<String> defines, List<Texture> textures, List<String> sceneSamplers, boolean lit) {
        this.defines = List.copyOf(defines);
        this.textures = List.copyOf(textures);
        this.sceneSamplers = List.copyOf(sceneSamplers);
        this.lit = lit;
        this.key = String.join("|", defines) + "#" + textures.stream().map(Texture::name).toList() + "#" + sceneSamplers + "#" + lit;
    }

    /** Whether the layout samples the scene's depth. */
    public boolean readsSceneDepth() {
        return sceneSamplers.contains("SceneDepth");
    }
}
