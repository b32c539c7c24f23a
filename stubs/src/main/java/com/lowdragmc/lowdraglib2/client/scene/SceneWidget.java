// Stand-in for the maker library's scene widget: the element showing a world scene, with its renderer.
package com.lowdragmc.lowdraglib2.client.scene;

import org.jetbrains.annotations.Nullable;

public class SceneWidget {
    private final WorldSceneRenderer renderer = new WorldSceneRenderer();

    @Nullable
    public WorldSceneRenderer getRenderer() { return renderer; }
}
