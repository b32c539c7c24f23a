// Stand-in for the maker library's server context: what a server step of a scenario sees on the integrated server.
package com.lowdragmc.lowdraglib2.uitest;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ServerContext {
    private final MinecraftServer server;

    ServerContext(MinecraftServer server) { this.server = server; }

    /** The local player's server side. */
    public ServerPlayer player() {
        if (server.getPlayers().isEmpty()) throw new TestContext.RequireFailed("a player on the server");
        return server.getPlayers().getFirst();
    }

    public ServerLevel level() { return server.overworld(); }
}
