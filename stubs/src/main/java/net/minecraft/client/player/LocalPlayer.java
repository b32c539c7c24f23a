// Stand-in for the client's own player and its connection to the (integrated) server.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection = new ClientPacketListener();

    public LocalPlayer(ClientLevel level, String name) { super(level, name); }

    /** The integrated client knows the server player's game mode. */
    @Override
    public boolean isSpectator() { return net.minecraft.client.Minecraft.getInstance().serverPlayer.isSpectator(); }
}
