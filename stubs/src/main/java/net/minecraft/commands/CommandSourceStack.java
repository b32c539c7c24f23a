// Stand-in for the game's command source: who runs a command, where, and where feedback goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

/**
 * Carries a command's output, position, level, permission level and entity, and sends all feedback
 * straight to the output.
 */
public class CommandSourceStack {
    private final CommandSource output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    @Nullable
    private final Entity entity;

    public CommandSourceStack(CommandSource output, Vec3 position, ServerLevel level, int permission, @Nullable Entity entity) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.entity = entity;
    }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return level.getServer(); }

    public Vec3 getPosition() { return position; }

    @Nullable
    public Entity getEntity() { return entity; }

    public boolean hasPermission(int level) { return permission >= level; }

    /**
     * The broadcast flag is ignored here; the game also relays such messages to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { output.sendSystemMessage(message.get()); }

    /**
     * The failure goes out unstyled, unlike the game, which colours it red.
     */
    public void sendFailure(Component message) { output.sendSystemMessage(message); }

    public void sendSystemMessage(Component message) { output.sendSystemMessage(message); }
}
