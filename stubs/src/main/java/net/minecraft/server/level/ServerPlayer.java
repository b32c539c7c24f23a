// Stand-in for the server's player: command feedback goes to the console.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import java.util.function.Consumer;

public class ServerPlayer extends Player implements CommandSource {
    private final Consumer<Component> chat;

    public ServerPlayer(ServerLevel level, String name, Consumer<Component> chat) {
        super(level, name);
        this.chat = chat;
    }

    @Override
    public void sendSystemMessage(Component message) { chat.accept(message); }

    public ServerLevel serverLevel() { return (ServerLevel) super.level(); }

    @Override
    public ServerLevel level() { return serverLevel(); }

    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    /** Puts the player in the mode; false when it is in it already. */
    public boolean setGameMode(net.minecraft.world.level.GameType mode) {
        if (gameMode.mode == mode) return false;
        gameMode.mode = mode;
        return true;
    }

    private boolean teleported;

    /**
     * Moves the player (the stand-in has one level); the flags name the coordinates and angles given relative to the
     * old ones. The client follows at its next tick.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.Relative> relative,
                              float yaw, float pitch, boolean resetCamera) {
        setPos(relative.contains(net.minecraft.world.entity.Relative.X) ? getX() + x : x,
                relative.contains(net.minecraft.world.entity.Relative.Y) ? getY() + y : y,
                relative.contains(net.minecraft.world.entity.Relative.Z) ? getZ() + z : z);
        setYRot(relative.contains(net.minecraft.world.entity.Relative.Y_ROT) ? getYRot() + yaw : yaw);
        setXRot(relative.contains(net.minecraft.world.entity.Relative.X_ROT) ? getXRot() + pitch : pitch);
        teleported = true;
        return true;
    }

    /** Whether the player was teleported since the last call (the client then follows). */
    public boolean takeTeleport() {
        boolean was = teleported;
        teleported = false;
        return was;
    }
}
