// Stand-in for the game's simple reload listener: one step on the game thread after the packs are read again.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game) {
        return CompletableFuture.runAsync(() -> onResourceManagerReload(manager), game);
    }
}
