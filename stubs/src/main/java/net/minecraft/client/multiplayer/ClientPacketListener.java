// Stand-in for the client's connection to the server: a command typed in chat reaches the integrated server and
// runs there, as the player, in its next tick.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientPacketListener {
    /** Sends a command (without its slash) to the server. */
    public void sendCommand(String command) {
        var mc = Minecraft.getInstance();
        var server = mc.getSingleplayerServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(mc.serverPlayer), command));
    }
}
