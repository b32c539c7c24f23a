/*
 * Turns the parsed command into a packet for the players tracking the block's chunk, and ends the
 * effects cached at that position on each client. The packet holds only the position and the force
 * flag. Both fields are written and read in the same order by encode and decodePacket. On the
 * client, force is passed straight to each effect runtime's destroy.
 */
package com.lowdragmc.photon.command;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import javax.annotation.Nonnull;
import java.util.List;

/**
 * Server command that tells clients to end the effects at a block:
 * {@code /photon fx remove block <pos> <force>}; without force the release section plays first.
 */
public class EffectRemoveCommand implements CustomPacketPayload {
    public static final Identifier ID = Photon.id("effect_remove_command");
    public static final Type<EffectRemoveCommand> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, EffectRemoveCommand> CODEC = StreamCodec.ofMember(
            (instance, buf) -> instance.encode(buf),
            buf -> decodePacket(buf));

    /**
     * Always overwritten, either by the command's position or by the decoded one.
     */
    private BlockPos pos = BlockPos.ZERO;
    private boolean force;

    @Override
    @Nonnull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * force is a required argument, so a command that stops at the position does not run.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> createServerCommand() {
        return Commands.literal("remove")
                .then(Commands.literal("block")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("force", BoolArgumentType.bool()).executes(EffectRemoveCommand::execute))));
    }

    private static int execute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var command = new EffectRemoveCommand();
        command.pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        command.force = BoolArgumentType.getBool(context, "force");
        // Only clients tracking the chunk of the position receive the packet.
        PacketDistributor.sendToPlayersTrackingChunk(context.getSource().getLevel(), new ChunkPos(command.pos), command);
        context.getSource().sendSuccess(() -> Component.literal("Removing effects at " + command.pos.getX() + " "
                + command.pos.getY() + " " + command.pos.getZ() + (command.force ? " at once" : " after their release")), false);
        return 1;
    }

    /**
     * The position comes first and then the flag, and decodePacket must read them in the same
     * order.
     */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(force);
    }

    public static EffectRemoveCommand decodePacket(RegistryFriendlyByteBuf buf) {
        var packet = new EffectRemoveCommand();
        packet.pos = buf.readBlockPos();
        packet.force = buf.readBoolean();
        return packet;
    }

    public static void execute(EffectRemoveCommand packet, IPayloadContext context) {
        if (LDLib2.isClient()) {
            Client.execute(packet);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class Client {
        public static void execute(EffectRemoveCommand packet) {
            // getOrDefault yields an empty list when nothing is cached at the position, so the
            // packet does nothing. Copying first makes the loop run over the effects present when
            // the packet is handled.
            for (var effect : List.copyOf(BlockEffectExecutor.CACHE.getOrDefault(packet.pos, List.of()))) {
                var runtime = effect.getRuntime();
                // Effects with no runtime are skipped; force is handed through unchanged.
                if (runtime != null) runtime.destroy(packet.force);
            }
        }
    }
}
