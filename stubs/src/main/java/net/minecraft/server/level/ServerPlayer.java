// Stand-in for the server's player: command feedback goes to the console.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;

import java.util.Set;

import java.util.function.Consumer;

public class ServerPlayer extends Player implements CommandSource {
    private final Consumer<Component> chat;
    private final Abilities abilities = new Abilities();
    private Runnable onTeleport = () -> {};

    public ServerPlayer(ServerLevel level, String name, Consumer<Component> chat) {
        super(level, name);
        this.chat = chat;
    }

    @Override
    public void sendSystemMessage(Component message) { chat.accept(message); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public Abilities getAbilities() { return abilities; }

    /** Sends the abilities to the client (the stand-in client reads the server's player). */
    public void onUpdateAbilities() {}

    /**
     * Moves the player (the stand-in has one level); an empty set of relative flags makes every coordinate and angle
     * absolute. The client's player follows, with the chunks around the new place.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative, float yaw, float pitch, boolean resetCamera) {
        setPos(relative.contains(Relative.X) ? getX() + x : x, relative.contains(Relative.Y) ? getY() + y : y, relative.contains(Relative.Z) ? getZ() + z : z);
        setYRot(relative.contains(Relative.Y_ROT) ? getYRot() + yaw : yaw);
        setXRot(relative.contains(Relative.X_ROT) ? getXRot() + pitch : pitch);
        onTeleport.run();
        return true;
    }

    /** What the client does when the server moves the player. */
    public void setOnTeleport(Runnable onTeleport) { this.onTeleport = onTeleport; }
}
