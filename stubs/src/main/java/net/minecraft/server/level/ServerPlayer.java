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

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
}
