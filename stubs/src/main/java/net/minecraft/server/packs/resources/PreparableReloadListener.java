// Stand-in for the game's resource reload listener: work done each time the resource packs are read again.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /** Prepares on {@code background}, then applies on {@code game} (the game thread); the reload waits for the future. */
    CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game);
}
